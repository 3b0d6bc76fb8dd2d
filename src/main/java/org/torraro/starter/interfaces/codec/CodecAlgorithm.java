/*
 * Names the algorithms CodecManager serves; the constant's name() is the lookup key.
 */
package org.torraro.starter.interfaces.codec;

public enum CodecAlgorithm {

    /**
     * AES
     */
    AES
}
