/*
 * Serializable settings of one connection: server, port, protocol, credentials and key material,
 * each key field holding either a file name or INLINE_TAG followed by the data. getConfigFile
 * turns these into the client config the engine reads, writing inline data as tag blocks and file
 * names as quoted paths. checkProfile requires only a server name.
 */
package com.bg.myvpn.vpn;

import android.content.Context;

import com.bg.myvpn.R;

import java.io.Serializable;
import java.util.UUID;

/**
 * One VPN connection: server, credentials and keys; getConfigFile gives the config the engine runs.
 */
public class VpnProfile implements Serializable {
	/**
	 * Fixed so that saved profile files stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Marks a key or certificate field that holds the data itself rather than a file name. */
	public static final String INLINE_TAG = "[[INLINE]]";

	public String mName;
	/**
	 * Random for each new profile; ProfileManager uses its string as the map key and file name.
	 */
	public UUID mUuid = UUID.randomUUID();
	public String mServerName;
	public String mServerPort = "1194";
	public boolean mUseUdp = true;
	public String mCaFilename;
	public String mClientCertFilename;
	public String mClientKeyFilename;
	public String mTLSAuthFilename;
	public String mPKCS12Filename;
	public String mUsername;
	public String mPassword;

	public VpnProfile(String name) {
		mName = name;
	}

	public String getUUIDString() {
		return mUuid.toString();
	}

	/**
	 * R.string.no_error_found, or the string that names what is wrong.
	 */
	public int checkProfile(Context context) {
		if (mServerName == null || mServerName.length() == 0)
			return R.string.remote_no_server_selected;
		return R.string.no_error_found;
	}

	public String getConfigFile(Context context) {
		StringBuilder cfg = new StringBuilder();
		cfg.append("client\ndev tun\n");
		cfg.append("remote ").append(mServerName).append(' ').append(mServerPort)
				.append(mUseUdp ? " udp\n" : " tcp-client\n");
		// Makes the engine ask for the user name and password, which the management thread answers
		// from this profile.
		cfg.append("auth-user-pass\n");
		appendFile(cfg, "ca", mCaFilename);
		appendFile(cfg, "cert", mClientCertFilename);
		appendFile(cfg, "key", mClientKeyFilename);
		appendFile(cfg, "tls-auth", mTLSAuthFilename);
		appendFile(cfg, "pkcs12", mPKCS12Filename);
		return cfg.toString();
	}

	private static void appendFile(StringBuilder cfg, String option, String file) {
		if (file == null)
			return;
		// INLINE_TAG plus PEM text under ca becomes <ca>, the trimmed text and </ca>, each on its
		// own line; a plain file name becomes ca "name".
		if (file.startsWith(INLINE_TAG))
			cfg.append('<').append(option).append(">\n").append(file.substring(INLINE_TAG.length()).trim())
					.append("\n</").append(option).append(">\n");
		else
			cfg.append(option).append(" \"").append(file).append("\"\n");
	}
}
