/*
 * Loads the public key from a certificate file by parsing one X.509 certificate with the standard
 * certificate factory and returning its key.
 */
package gov.priretec.pmel.tws.auth.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PublicKeyReader {
    public static PublicKey readPublicKeyFromCertificateFile(File cerFile) throws FileNotFoundException, IOException, CertificateException {
        PublicKey pk = null;
        // Try-with-resources closes the stream even when parsing throws; a missing file raises
        // FileNotFoundException and bad certificate data raises CertificateException.
        try (FileInputStream fis = new FileInputStream(cerFile)) {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate)f.generateCertificate(fis);
            pk = certificate.getPublicKey();
        }
        return pk;
    }

    public static void main(final String[] args) {
    }
}
