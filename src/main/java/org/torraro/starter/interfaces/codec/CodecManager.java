/*
 * Gives the codec for an algorithm name, as the interceptors ask for it with
 * CodecAlgorithm.name().
 */
package org.torraro.starter.interfaces.codec;

import java.util.HashMap;
import java.util.Map;

import org.torraro.starter.interfaces.codec.support.AesCodec;
import org.torraro.starter.interfaces.codec.support.Codec;

public class CodecManager {

    private final Map<String, Codec> codecs = new HashMap<>();

    public CodecManager() {
        codecs.put(CodecAlgorithm.AES.name(), new AesCodec());
    }

    /**
     * @param algorithm a CodecAlgorithm name
     * @return its codec, or null for an unknown name
     */
    public Codec getCipher(String algorithm) {
        return codecs.get(algorithm);
    }
}
