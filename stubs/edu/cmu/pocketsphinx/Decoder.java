// Stand-in for the pocketsphinx decoder: it decodes nothing here and only holds its configuration.
package edu.cmu.pocketsphinx;

public class Decoder {
    private final Config config;

    Decoder(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }
}
