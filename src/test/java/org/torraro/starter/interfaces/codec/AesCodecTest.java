/*
 * Checks that the AES codec from CodecManager round-trips text with a password-derived key and
 * with a configured Base64 key, and that decrypting with a different key fails.
 */
package org.torraro.starter.interfaces.codec;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.torraro.starter.interfaces.codec.support.Codec;

class AesCodecTest {

    private final Codec codec = new CodecManager().getCipher(CodecAlgorithm.AES.name());

    @Test
    void encryptAndDecryptAreInverseWithADerivedKey() {
        String key = codec.genKey("shared-password");
        assertThat(codec.genKey("shared-password")).isEqualTo(key);
        // SHA-256 yields 32 bytes, which makes an AES-256 key.
        assertThat(Base64.getDecoder().decode(key)).hasSize(32);

        // Non-ASCII and URI-reserved characters check the UTF-8 handling and that the cipher text
        // stays within the URL-safe Base64 alphabet.
        String text = "{\"name\":\"测试 ?&=/+\"}";
        String cipherText = codec.encrypt(text, key);
        assertThat(cipherText).matches("[A-Za-z0-9_-]+");
        assertThat(codec.decrypt(cipherText, key)).isEqualTo(text);
    }

    @Test
    void aConfiguredKeyWorksAndAWrongKeyFails() {
        // 16 ASCII bytes give an AES-128 key.
        String key = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        String cipherText = codec.encrypt("secret", key);
        assertThat(codec.decrypt(cipherText, key)).isEqualTo("secret");
        // Under the other key the GCM tag check fails, and the failure surfaces as
        // IllegalStateException.
        assertThatThrownBy(() -> codec.decrypt(cipherText, codec.genKey("other"))).isInstanceOf(IllegalStateException.class);
    }
}
