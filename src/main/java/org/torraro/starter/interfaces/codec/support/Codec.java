/*
 * Encrypts and decrypts text with a key given as text.
 */
package org.torraro.starter.interfaces.codec.support;

public interface Codec {

    /**
     * @param text plain text
     * @param key  the key, in the form genKey gives
     * @return the cipher text, safe to put into a URI unescaped
     */
    String encrypt(String text, String key);

    /**
     * @param text cipher text from encrypt
     * @param key  the key it was encrypted with; any other key fails with an exception
     * @return the plain text
     */
    String decrypt(String text, String key);

    /**
     * @param password the shared password
     * @return a key derived from it, the same for the same password
     */
    String genKey(String password);
}
