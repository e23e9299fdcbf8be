/*
 * Walks through a client session: loads the client's private key from a PKCS12 keystore, builds a
 * TwsClient with it, makes two signed calls, then makes a third through a second client built with
 * noop set. It then writes a temporary result file and hands it, with the key, to ResultPusher.
 * The show method prints each call's response.
 */
package gov.priretec.pmel.tws.client.example;

import gov.priretec.pmel.tws.client.HttpServiceResponse;
import gov.priretec.pmel.tws.client.MessageConstants;
import gov.priretec.pmel.tws.client.ResultPusher;
import gov.priretec.pmel.tws.client.TwsClient;
import gov.priretec.pmel.tws.client.TwsClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;

/**
 * Example use of the client library: builds a TwsClient from TwsClientFactory with the client's
 * private key, makes signed calls to the service, then pushes a result file with ResultPusher
 * to the upload target configured in twtrigger.props.
 *
 * Arguments: serviceUrl clientId keystore.p12 storePassword (the key's alias is the client id).
 */
public class TwsClientExample {

    public static void main(String[] args) throws Exception {
        // With fewer than four arguments the usage line is printed and the JVM exits with status
        // 2.
        if (args.length < 4) {
            System.err.println("usage: TwsClientExample serviceUrl clientId keystore.p12 storePassword");
            System.exit(2);
        }
        URL serviceUrl = new URL(args[0]);
        String clientId = args[1];
        char[] password = args[3].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            // The store password also unlocks the key below, so the keystore and the key must
            // share it.
            keyStore.load(in, password);
        }
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(clientId, password);

        TwsClient client = TwsClientFactory.Instance()
                .serviceUrl(serviceUrl)
                .clientId(clientId)
                .privateKey(privateKey)
                .build();

        show("signedGet", client.signedGet("messages", null,
                Collections.singletonMap(MessageConstants.p_EID, "example-event")));
        show("signedPostFileContent", client.signedPostFileContent("messages", null, "message",
                "example message".getBytes(StandardCharsets.UTF_8), "message.txt"));
        // A second client, built from the first through TwsClientFactory.Instance(client), with
        // noop turned on; the delete is sent through it.
        TwsClient noopClient = TwsClientFactory.Instance(client).noop(true).build();
        show("noop signedDelete", noopClient.signedDelete("messages/1", null, null));

        // The temp file is removed when the JVM exits; its content is written before it is pushed.
        File resultFile = File.createTempFile("example-result", ".nc");
        resultFile.deleteOnExit();
        Files.write(resultFile.toPath(), "example result content".getBytes(StandardCharsets.UTF_8));
        String pushed = ResultPusher.pushResults(null, clientId, "example-event", "solution-1", "sim-1",
                "example-model", "most-1", "grids-1", resultFile, privateKey);
        System.out.println("== ResultPusher.pushResults\n" + pushed);
    }

    private static void show(String call, HttpServiceResponse response) {
        System.out.println("== " + call + ": " + response);
        // The body is printed only when the response carries content bytes.
        if (response.getContentBytes() != null) {
            System.out.println(response.getContentAsString());
        }
    }
}
