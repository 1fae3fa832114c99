/*
 * Encrypts and decrypts strings with DESede, using a key built from the CLAVE_PRIVADA constant,
 * and turns bytes into text and back through ISO-8859-1. The constructor fills the static key and
 * cipher, so it must run before encrypt or decrypt, and every instance shares and replaces the
 * same pair.
 */
package es.zentevia.pasarela;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class LocalEncrypter  implements Serializable{

	private static final long serialVersionUID = -4084364738055734877L;
	/**
	 * Its ISO-8859-1 bytes become the key; DESede expects 24 bytes, and this charset gives one
	 * byte per character.
	 */
	private static final String CLAVE_PRIVADA = "CHANGE_ME_24_BYTE_KEY___";
    private static String algorithm = "DESede"; 
    private static Key key = null;
    /**
     * A Cipher keeps state between init and doFinal, so calls on this shared one must not overlap
     * across threads.
     */
    private static Cipher cipher = null;
    
    private String charsetName = "ISO-8859-1";
    
 
    public LocalEncrypter() throws Exception {
    	final byte[] keyB = CLAVE_PRIVADA.getBytes(charsetName);
    	key = new SecretKeySpec(keyB, algorithm); //generate secret key from byte array
    	cipher = Cipher.getInstance(algorithm);
    }
 
    public String encrypt(String input) throws InvalidKeyException, 
                                               BadPaddingException,
                                               IllegalBlockSizeException {
    	
    	String out = null;
    	try {
    		cipher.init(Cipher.ENCRYPT_MODE, key);
    		final byte[] inputBytes=input.getBytes(charsetName);
    		// ISO-8859-1 maps each byte from 0 to 255 to one character, so the ciphertext survives
    		// as a String and decrypt gets the same bytes back.
    		out = new String(cipher.doFinal(inputBytes), charsetName);
    	}
    	catch (UnsupportedEncodingException e) {
			// ISO-8859-1 must be supported on every Java platform, so this branch returning null
			// is not expected to run.
			Log.i("CATCH ENCRIPTADOR:",e.toString());
		}
		
        return out;
    }
 
    public  String decrypt(String input) throws InvalidKeyException, 
                                                BadPaddingException,
                                                IllegalBlockSizeException {
    	
    	String out= null;
        try {
			cipher.init(Cipher.DECRYPT_MODE, key);
			final byte[] encryptionBytes = input.getBytes("ISO-8859-1");
			// Input not made by encrypt with this key usually fails here with BadPaddingException
			// or IllegalBlockSizeException, and that exception goes to the caller.
			final byte[] recoveredBytes =cipher.doFinal(encryptionBytes);
			out=(new String(recoveredBytes, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
       
        return out;
    }
}
