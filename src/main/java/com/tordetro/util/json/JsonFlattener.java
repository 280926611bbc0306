/*
 * Turns a JSON array of channel records, each holding an "index" and a "parameters" object whose
 * entries are small objects such as {"value": ..., "type": ...}, into an array of flat objects
 * that map each parameter name straight to its value. flattenJsonObject first walks a parameters
 * object recursively and gives every leaf a dot-joined path such as "frequency.value".
 * convertJsonArrayToKeyValPairs then sorts those paths, keeps only the leaves ending in "value" or
 * "severity" under their parent's name, drops the rest, and puts the channel index beside them. A
 * channel that fails to convert is logged and left out, while the others still come through. main
 * runs the conversion on the built-in array of 24 channels and prints the JSON text it gets back.
 */
package com.tordetro.util.json;

import com.tordetro.logger.CustomLogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds only static methods plus one logger, so there is no per-instance state and the methods can
 * be called in any order. flattenJsonObject has no dependency on the conversion and can be used
 * alone, while convertJsonArrayToKeyValPairs needs it for every channel it converts.
 */
public class JsonFlattener {
    /**
     * This is the only shared state. Both error paths in convertJsonArrayToKeyValPairs write
     * through this logger instead of throwing, so callers learn of skipped channels only from the
     * log.
     */
    private static final CustomLogger logger = CustomLogger.getLogger(JsonFlattener.class);
    /**
     * Demonstrates the conversion end to end on a text block of 24 channels. Each has an "index"
     * from "1" to "24" and the same six parameters, each given as a value and a type. Command-line
     * arguments are ignored.
     */
    public static void main(String[] args) {
        // Sample JSON array of channels
        String jsonArray = """
                [
                    {
                        "index": "1",
                        "parameters": {
                            "frequency": {
                                "value": "249.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/13",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "2",
                        "parameters": {
                            "frequency": {
                                "value": "255.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/14",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "3",
                        "parameters": {
                            "frequency": {
                                "value": "261.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/15",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "4",
                        "parameters": {
                            "frequency": {
                                "value": "267.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/16",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "5",
                        "parameters": {
                            "frequency": {
                                "value": "273.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/17",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "6",
                        "parameters": {
                            "frequency": {
                                "value": "279.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/18",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "7",
                        "parameters": {
                            "frequency": {
                                "value": "285.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/19",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "8",
                        "parameters": {
                            "frequency": {
                                "value": "291.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/20",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "9",
                        "parameters": {
                            "frequency": {
                                "value": "297.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/21",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "10",
                        "parameters": {
                            "frequency": {
                                "value": "303.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/22",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "11",
                        "parameters": {
                            "frequency": {
                                "value": "309.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/23",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "12",
                        "parameters": {
                            "frequency": {
                                "value": "315.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/24",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "13",
                        "parameters": {
                            "frequency": {
                                "value": "321.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/25",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "14",
                        "parameters": {
                            "frequency": {
                                "value": "327.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/26",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "15",
                        "parameters": {
                            "frequency": {
                                "value": "333.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/27",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "16",
                        "parameters": {
                            "frequency": {
                                "value": "339.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/28",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "17",
                        "parameters": {
                            "frequency": {
                                "value": "345.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/29",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "18",
                        "parameters": {
                            "frequency": {
                                "value": "351.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/30",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "19",
                        "parameters": {
                            "frequency": {
                                "value": "357.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/31",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "20",
                        "parameters": {
                            "frequency": {
                                "value": "363.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/32",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "21",
                        "parameters": {
                            "frequency": {
                                "value": "369.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/33",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "22",
                        "parameters": {
                            "frequency": {
                                "value": "375.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/34",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "23",
                        "parameters": {
                            "frequency": {
                                "value": "381.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/35",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    },
                    {
                        "index": "24",
                        "parameters": {
                            "frequency": {
                                "value": "387.0",
                                "type": "FLOAT"
                            },
                            "ifDescr": {
                                "value": "cable-downstream 9/0/36",
                                "type": "STRING"
                            },
                            "ifSpeed": {
                                "value": "42.884296",
                                "type": "FLOAT"
                            },
                            "ifType": {
                                "value": "128",
                                "type": "STRING"
                            },
                            "modulation": {
                                "value": "qam256(4)",
                                "type": "STRING"
                            },
                            "width": {
                                "value": "6.0",
                                "type": "FLOAT"
                            }
                        }
                    }
                ]""";
        // One try covers parsing, converting and printing. Because convertJsonArrayToKeyValPairs
        // catches its own exceptions, a failure that reaches the catch below comes from
        // JsonUtil.parseToJsonArray or from building the printed text.
        try {
            // Convert the string to a JSONArray using the utility method
            JSONArray array = JsonUtil.parseToJsonArray(jsonArray);

            // Transform the array by including the index and only the parameter values
            JSONArray result = convertJsonArrayToKeyValPairs(array);

            // Print the resulting transformed JSON array
            System.out.println("Converted JSON:");
            // toJSONString serializes the whole result array as one line of JSON. For channel "1"
            // of the sample, the object holds index "1", frequency "249.0", ifDescr
            // "cable-downstream 9/0/13", ifSpeed "42.884296", ifType "128", modulation "qam256(4)"
            // and width "6.0". None of the "type" entries is included.
            System.out.println(result.toJSONString());

        } catch (Exception e) {
            // The exception is printed to standard error and swallowed, so main returns normally
            // instead of ending the program through an uncaught exception.
            e.printStackTrace();
        }
    }

    /**
     * Converts each element of inputJsonArray into one flat JSONObject and adds it to the result
     * in input order, so a channel's position in the output matches its position in the input.
     * Channels that fail are skipped. The result therefore has at most as many elements as the
     * input, and an empty or null input gives an empty array. Value objects are carried over as
     * they are: this code does no type conversion, so the quoted "249.0" in the sample stays
     * whatever the parser produced for it.
     */
    public static JSONArray convertJsonArrayToKeyValPairs(JSONArray inputJsonArray) {
        // The result is created outside both try blocks so that the method still has an array to
        // return after the outer catch fires. That array then holds whatever channels were
        // converted before the failure.
        JSONArray finalOutput = new JSONArray();

        // Each channel is converted in its own try, so a bad channel is skipped and its error
        // logged, while the channels before and after it stay in the result. A channel without
        // "parameters" is skipped this way, through the null passed to flattenJsonObject. The
        // outer try catches a null input array, which ends with an empty result and a logged error.
        try {
            // Iterate through each channel object in the JSON array
            for (Object channelObj : inputJsonArray) {
                // The inner try is what makes the skipping per channel rather than per array.
                // Without it, the first malformed element would reach the outer catch and stop the
                // loop, so every later channel would be lost as well.
                try {
                // Each element must be a JSONObject whose "index" is a String and whose
                // "parameters" is a JSONObject. Any other shape, including an index held as a
                // non-String, throws a ClassCastException that the catch below turns into a
                // skipped channel.
                JSONObject channel = (JSONObject) channelObj;

                // Get the "index" value
                String index = (String) channel.get("index");

                // Get the "parameters" object
                JSONObject parameters = (JSONObject) channel.get("parameters");

                // Flatten the JSON parameters
                Map<String, Object> flattenedDict = flattenJsonObject(parameters, "");

                // Sort keys in flattenedDict and process them
                Map<String, Object> orderedMap = new LinkedHashMap<>();

                // Copying into a TreeMap orders the paths by natural String order, which compares
                // UTF-16 code units and is case-sensitive. Sorting by path removes any dependence
                // on the order in which flattenJsonObject met the keys. For example,
                // "frequency.type" sorts before "frequency.value" and both sort before
                // "ifDescr.value", so orderedMap receives frequency, then ifDescr, ifSpeed,
                // ifType, modulation and width.
                for (Map.Entry<String, Object> entry : new TreeMap<>(flattenedDict).entrySet()) {
                    // Keys are never null, because flattenJsonObject always builds them by string
                    // concatenation. A key may still contain dots that came from the original JSON
                    // key names rather than from nesting.
                    String key = entry.getKey();
                    // The value can be any leaf that flattenJsonObject left in place: a string, a
                    // number, a boolean, a JSONArray or null. The TreeMap accepts null values, so
                    // a null leaf still reaches the branches below.
                    Object value = entry.getValue();

                    // Extract relevant part from the key
                    String[] keyParts = key.split("\\."); // Split the key by '.'
                    // The dot is escaped because split takes a regular expression, in which a bare
                    // "." matches every character. A path with one part means a leaf sat directly
                    // in "parameters" with no object around it, for example "parameters": {"foo":
                    // "x"} gives "foo". Such a leaf fails this test and is left out of the output.
                    // So is "foo." once split drops the trailing empty string.
                    if (keyParts.length > 1) {
                        // Only the final path segment decides what happens to an entry. An entry
                        // whose last segment matches none of the branches below, such as "unit",
                        // "Value" or "Severity" in different capitals, adds nothing to orderedMap.
                        String lastKeyPart = keyParts[keyParts.length - 1];

                        // If the last part is "value", name the entry after the second-last part; other keys are skipped.
                        if ("value".equals(lastKeyPart)) {
                            // Only the segment just above "value" survives, so outer levels are
                            // lost: "rx.power.value" becomes "power". Two paths such as
                            // "a.power.value" and "b.power.value" both become "power". The later
                            // one in sorted order replaces the value, while the key keeps the
                            // position of the earlier one in the LinkedHashMap. Because the split
                            // guarantees at least two parts here, the index is never negative,
                            // though a path like ".value" gives an empty name.
                            lastKeyPart = keyParts[keyParts.length - 2]; // Get the second-last part
                            // orderedMap is a LinkedHashMap, so entries keep the sorted order in
                            // which they were put. A repeated name replaces the value without
                            // moving the key.
                            orderedMap.put(lastKeyPart, value);  // Add to the ordered map
                        } else if ("type".equalsIgnoreCase(lastKeyPart)) {
                            // Ignore the "type" field
                            continue;
                        } else if ("severity".equals(lastKeyPart)) {
                            // Severity names get a suffix so they stay apart from the value of the
                            // same parameter: "snr.severity" becomes "snr_severity" while
                            // "snr.value" becomes "snr". They can still clash with a parameter
                            // that is really named "snr_severity". Because '.' sorts before '_',
                            // "snr.severity" is put first and "snr_severity.value" then replaces
                            // its value under the same name.
                            lastKeyPart = keyParts[keyParts.length - 2] + "_severity"; // Second-last part with "_severity" suffix
                            // Since "severity" sorts before "type" and "value", a parameter's
                            // severity entry goes into orderedMap before its value entry.
                            orderedMap.put(lastKeyPart, value);  // Add to the ordered map
                        }
                    }
                }

                // Add index and all parameters to a final output map
                JSONObject keyValPair = new JSONObject();
                // The index is taken as found, so a channel with no "index" key gets a null index
                // here instead of being skipped. Because putAll runs next, a parameter whose
                // flattened name is "index" (from "index.value") replaces this channel index in
                // the output object.
                keyValPair.put("index", index);
                // All renamed parameters are copied in one step after the index. A name that is
                // also used by the index slot wins over it.
                keyValPair.putAll(orderedMap);

                // The object is added only after every earlier step has succeeded. A channel that
                // throws partway through therefore leaves no partial entry behind in the result.
                finalOutput.add(keyValPair);
                } catch (Exception e) {
                    // The exception is logged with its stack trace and the loop moves on to the
                    // next element. Examples are a ClassCastException from a wrongly typed element
                    // or a NullPointerException from missing parameters.
                    logger.error("Error while converting channel to key val pairs, skipping it", e);
                }
            }
        } catch (Exception e) {
            // Every exception inside the loop body is already caught above, so this catch only
            // sees failures of the iteration itself, such as a null input array. Exceptions are
            // logged, not rethrown.
            logger.error("Error while converting json to key val pairs", e);
        }

        // The return value is never null. Callers get an empty array, not an exception, when
        // nothing could be converted, and must check the log to tell that apart from an empty
        // input.
        return finalOutput;
    }

    /**
     * Recursively turns a nested JSONObject into a single-level map whose keys are dot-joined
     * paths and whose values are the non-object leaves. For example, {"frequency": {"value":
     * "249.0", "type": "FLOAT"}} with prefix "" gives "frequency.value" mapped to "249.0" and
     * "frequency.type" mapped to "FLOAT". Callers pass "" at the top level. A non-empty prefix is
     * prepended to every key with a dot, which is how the recursion carries the path down.
     */
    public static Map<String, Object> flattenJsonObject(JSONObject jsonObject, String prefix) {
        // A fresh map is built at each level and merged into its parent. Its LinkedHashMap
        // ordering records the order in which keys were visited, with a nested object's leaves
        // placed where that object was met. The JSONObject's keySet order is not sorted, which is
        // why convertJsonArrayToKeyValPairs sorts the result again.
        Map<String, Object> flatMap = new LinkedHashMap<>();

        // jsonObject must not be null, because keySet is called on it directly. A null argument
        // throws a NullPointerException before anything is added, and the method never returns a
        // result for it.
        for (Object key : jsonObject.keySet()) {
            // A key that is present with a null value yields null here. That null then falls
            // through to the leaf branch below, because instanceof is false for null.
            Object value = jsonObject.get(key);
            // An empty prefix means the top-level key appears alone, as "frequency" rather than
            // ".frequency". Below it, segments are joined with "." as in "frequency.value". Dots
            // inside key names are not escaped, so the key "rx.power" with a value leaf flattens
            // to the same "rx.power.value" that nesting would produce.
            String newKey = (prefix.isEmpty() ? "" : prefix + ".") + key;

            // Only JSONObject values are descended into. JSONArray values, strings, numbers,
            // booleans and null are all treated as leaves and kept whole.
            if (value instanceof JSONObject) {
                // The child's flattened entries are merged under the extended prefix. A path that
                // comes up twice, for example a literal key "a.b" and a key "a" holding {"b":
                // ...}, keeps whichever was merged last. An empty nested object adds nothing, so
                // {"width": {}} leaves no trace.
                flatMap.putAll(flattenJsonObject((JSONObject) value, newKey));
            } else {
                // Each leaf is stored under its full path. This is the only place entries are
                // created, and every entry in the returned map comes from here at some level of
                // the recursion.
                flatMap.put(newKey, value);
            }
        }

        // The map is empty when jsonObject has no leaves at any depth. In that case
        // convertJsonArrayToKeyValPairs yields an object that holds only the index.
        return flatMap;
    }
}
