package gov.priretec.pmel.tws.client;

import gov.priretec.pmel.tws.client.impl.TwsClientImpl;

import java.net.URL;
import java.security.PrivateKey;

/**
 * Factory for building implementations of the TwsClient interface.
 *
 */
public class TwsClientFactory {

    /**
     * Client built directly with the given attributes.
     * @param serviceUrl
     * @param clientId
     * @param privateKey
     * @return
     */
    public static TwsClient Instance(URL serviceUrl, String clientId, PrivateKey privateKey) {
        // Builds directly, skipping the builder defaults used by the other factories.
        return new TwsClientImpl(serviceUrl, clientId, privateKey);
    }

    /**
     * Copy existing implementation, returning a factory that holds the existing service implementation values.
     * @param impl The implementation to make copy of.
     * @return The factory (probably in order to set a new attribute or two from the recycled impl)
     */
    public static TwsClientFactory Instance(TwsClient impl) {
        // Works only for TwsClientImpl instances; any other TwsClient throws ClassCastException.
        return new TwsClientFactory(((TwsClientImpl)impl).toBuilder());
    }

    /**
     * Factory with initial state of same defaults and values as the default service implementation.
     * @return
     */
    public static TwsClientFactory Instance() {
        return new TwsClientFactory();
    }

    /**
     * New default implementation
     */
    private TwsClientFactory() {
        _clientBuilder = TwsClientImpl.builder();
    }

    private TwsClientFactory(TwsClientImpl.TwsClientImplBuilder builder) {
        _clientBuilder = builder;
    }

    /**
     * Each setter changes the shared builder and returns this, so calls can be chained before
     * build.
     */
    public TwsClientFactory serviceUrl(URL serviceUrl) {
        _clientBuilder.serviceUrl(serviceUrl);
        return this;
    }

    public TwsClientFactory clientId(String clientId) {
        _clientBuilder.clientId(clientId);
        return this;
    }

    public TwsClientFactory privateKey(PrivateKey privateKey) {
        _clientBuilder.privateKey(privateKey);
        return this;
    }

    public TwsClientFactory noop(boolean noop) {
        _clientBuilder.noop(noop);
        return this;
    }

    /**
     * Each call builds a new client from the builder's current state.
     */
    public TwsClient build() {
        return _clientBuilder.build();
    }

    private TwsClientImpl.TwsClientImplBuilder _clientBuilder;
}
