package gov.priretec.pmel.tws;

/**
 * Holder for package-level javadoc.
 *
 * @see gov.priretec.pmel.tws.client.TwsClient
 * @see gov.priretec.pmel.tws.client.TwsClientFactory
 */
public class PackageHolder {
}
