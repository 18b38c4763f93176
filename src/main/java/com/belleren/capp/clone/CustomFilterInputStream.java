/*
 * STAND-IN. The real transform is part of the decoder of the hidden scripts (assets js/sj/*.js)
 * that CloneMessengerFragment injects. By this project's rules those scripts are neither supplied
 * nor decoded, so this stand-in decodes nothing: it always throws, and decryptTxt's catch turns
 * that into a quiet failure of the injection.
 */
package com.belleren.capp.clone;

public class CustomFilterInputStream {

    public static byte[] transform(byte[] bytes) {
        throw new UnsupportedOperationException("The hidden scripts are not decoded in this build");
    }
}
