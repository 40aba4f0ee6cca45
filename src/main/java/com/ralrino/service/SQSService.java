/*
 * Posts one message to the configured queue URL as a form-encoded request. A new HTTP client is
 * built and closed for each send.
 */
package com.ralrino.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sends analytics events to the Callnote message queue (an Amazon SQS queue at ${sqs.url}, through the query API's
 * SendMessage action).
 */
@Service
public class SQSService {

    private static final Logger LOGGER = Logger.getLogger(SQSService.class);

    @Value("${sqs.url}")
    private String queueUrl;

    public void sendMessage(String message) throws IOException {
        HttpPost post = new HttpPost(queueUrl);
        // Both parameters are encoded as UTF-8 form fields, so callers pass the body text as it
        // is.
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("Action", "SendMessage"),
                new BasicNameValuePair("MessageBody", message)), StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpResponse response = client.execute(post);
            // Any status other than 200 becomes an IOException carrying the status line, so
            // callers handle a refusal the same way as a network failure.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("The queue refused the message: " + response.getStatusLine());
            }
            // The message is logged only once the queue has accepted it.
            LOGGER.debug("Sent message to the queue: " + message);
        }
    }
}
