/*
 * Names the header that flags a request or response body as encrypted.
 */
package org.torraro.starter.interfaces.constant;

public interface InvokeConstants {

    String INVOKE_ENCRYPTION_HEADER_KEY = "H-Invoke-Encryption";

}
