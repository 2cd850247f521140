/*
 * Encrypts and decrypts strings with SEED through SEEDUtil. Both calls share one round key, built
 * from CommonUtil.SEED on the first encode or decode call. On an exception the stack trace is
 * printed and the method returns null. If the key setup fails, seedKey stays null and the next
 * call tries again.
 */
package com.ralnerio.callrecord.common.crypto.seed;

import com.ralnerio.callrecord.common.CommonUtil;

public class Seed {
	private static int[] seedKey;
	
	public static String encode(String str){
		String encryptString = null;
		
		// key set
		if(seedKey == null){
			try {
				seedKey = SEEDUtil.getSeedRoundKey( Seed.keyset() );
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		//SEED Encrypt
		try {
			encryptString = SEEDUtil.getSeedEncrypt(str, seedKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return encryptString;
	}
	
	public static String decode(String str){
		String decryptText = null;
		
		// key set
		if(seedKey == null){
			try {
				seedKey = SEEDUtil.getSeedRoundKey( Seed.keyset() );
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		//SEED Decrypt
		try {
			decryptText = SEEDUtil.getSeedDecrypt(str, seedKey);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return decryptText;
	}
	
	private static String keyset()
	{
		return CommonUtil.SEED;
	}
}
