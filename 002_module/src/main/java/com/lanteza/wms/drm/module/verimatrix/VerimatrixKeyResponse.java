/*
 * isGoodKey accepts only a 2xx status with a key of exactly the module's key length. For example,
 * status 200 with a shorter key fails, and so does 302.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of a Verimatrix key server request: the HTTP status code, the key file bytes and the key URL
 * (location) with its base (locationBase).
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * A successful answer that carries a whole HLS AES-128 key.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
