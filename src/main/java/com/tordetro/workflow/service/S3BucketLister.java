package com.tordetro.workflow.service;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListBucketsRequest;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;

public class S3BucketLister {
    public static void main(String[] args) {
        String accessKeyId = "YOUR_ACCESS_KEY_ID";
        String secretAccessKey = "YOUR_SECRET_ACCESS_KEY";

        // Create AWS credentials
        AwsBasicCredentials awsCreds = AwsBasicCredentials.create(accessKeyId, secretAccessKey);

        // Build the S3 client
        S3Client s3 = S3Client.builder()
                .region(Region.US_EAST_1) // Set the region for your S3 bucket
                .credentialsProvider(StaticCredentialsProvider.create(awsCreds))
                .build();

        // List all the S3 buckets for the account
        ListBucketsRequest listBucketsRequest = ListBucketsRequest.builder().build();
        ListBucketsResponse listBucketsResponse = s3.listBuckets(listBucketsRequest);

        // Print out the bucket names
        listBucketsResponse.buckets().forEach(bucket -> System.out.println(bucket.name()));

        // Close the client
        s3.close();
    }
}
