package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PythonCodeExecutor {
    private static final CustomLogger logger = CustomLogger.getLogger(PythonCodeExecutor.class);
    public static String executePythonCode(String pythonCode) {
        // Create a ProcessBuilder to execute the Python code using the 'python' command
        ProcessBuilder processBuilder = new ProcessBuilder("python", "-c", pythonCode);

        // Redirect the error stream to the output stream
        processBuilder.redirectErrorStream(true);

        try {
            // Start the process
            Process process = processBuilder.start();

            // Read the output from the process
            String output = captureProcessOutput(process.getInputStream());

            // Wait for the process to complete and check the exit code
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                logger.warn("Python script exited with error code: " + exitCode);
            }

            return output;

        } catch (IOException | InterruptedException e) {
            logger.error("Error while executing python code", e);
            return null;
        }
    }

    // Method to capture the process output
    private static String captureProcessOutput(InputStream inputStream) throws IOException {
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        }
        return output.length() > 0 ? output.substring(0, output.length() - 1) : "";
    }

    // Example usage
    public static void main(String[] args) {
        String pythonCode = """
                def process_data_for_llm(data: dict):
                    import json
                    return json.dumps(data)
                print(process_data_for_llm({'Name': ['John', 'Anna', 'Peter'], 'Age': [28, 24, 35], 'City': ['New York', 'Paris', 'Berlin']}))
                """;

        String result = executePythonCode(pythonCode);
        if (result != null) {
            System.out.println("Output from Python: " + result);
        } else {
            System.out.println("Failed to execute Python code.");
        }
    }
}
