/*
 * Parses an OpenVPN-style client config into a map from option name to every occurrence of that
 * option, then builds a VpnProfile from the first occurrence of the options it knows. parseConfig
 * must run before convertProfile; with nothing parsed, the profile holds only its name and
 * VpnProfile's defaults. Inline blocks are stored as a second argument prefixed with
 * VpnProfile.INLINE_TAG, the same form VpnProfile.getConfigFile writes back out as a tag block.
 */
package com.bg.myvpn.core;

import com.bg.myvpn.vpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads an OpenVPN client config: one option a line with its arguments, quoted or not, comments
 * after '#' or ';', and inline files in &lt;ca&gt;...&lt;/ca&gt; style blocks.
 */
public class ConfigParser {

	public static class ConfigParseError extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigParseError(String msg) {
			super(msg);
		}
	}

	public static final String CONVERTED_PROFILE = "converted Profile";

	/**
	 * Maps an option name, with any leading -- and the angle brackets removed, to each line's word
	 * list in file order. Word 0 of each list is the name itself, so argument indexes start at 1.
	 */
	private final HashMap<String, Vector<Vector<String>>> options = new HashMap<String, Vector<Vector<String>>>();

	public void parseConfig(Reader reader) throws IOException, ConfigParseError {
		BufferedReader br = new BufferedReader(reader);
		String line;
		while ((line = br.readLine()) != null) {
			Vector<String> args = parseLine(line);
			if (args.isEmpty())
				continue;
			String option = args.get(0);
			// A --remote as on a command line and a remote as in a file land under the same key.
			if (option.startsWith("--"))
				option = option.substring(2);
			// A first word of the form <tag> opens an inline block: the line's words are dropped
			// and the lines up to </tag> become argument 1. For example, <ca> followed by two PEM
			// lines gives [ca, INLINE_TAG plus both lines, each ended by a newline].
			if (option.startsWith("<") && option.endsWith(">")) {
				option = option.substring(1, option.length() - 1);
				args.clear();
				args.add(option);
				args.add(VpnProfile.INLINE_TAG + readInlineBlock(br, option));
			}
			args.set(0, option);
			if (!options.containsKey(option))
				options.put(option, new Vector<Vector<String>>());
			options.get(option).add(args);
		}
	}

	private String readInlineBlock(BufferedReader br, String tag) throws IOException, ConfigParseError {
		StringBuilder content = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			// The closing tag is matched after trimming, so indented closings count; lines inside
			// the block are kept verbatim.
			if (line.trim().equals("</" + tag + ">"))
				return content.toString();
			content.append(line).append('\n');
		}
		// Reaching the end of input inside a block fails the whole parse rather than keeping a
		// partial file.
		throw new ConfigParseError("No closing </" + tag + "> found");
	}

	/**
	 * Splits a line into its words: "..." keeps spaces and takes backslash escapes, '...' keeps
	 * everything, and '#' or ';' starting a word begins a comment.
	 */
	private Vector<String> parseLine(String line) throws ConfigParseError {
		Vector<String> args = new Vector<String>();
		StringBuilder word = null;
		char quote = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Inside quotes, whitespace, '#' and ';' are ordinary characters; only the matching
			// quote ends the quoted part.
			if (quote != 0) {
				if (c == quote)
					quote = 0;
				else if (c == '\\' && quote == '"' && i + 1 < line.length())
					word.append(line.charAt(++i));
				else
					word.append(c);
			} else if (Character.isWhitespace(c)) {
				if (word != null)
					args.add(word.toString());
				word = null;
			} else if (word == null && (c == '#' || c == ';')) {
				// A comment starts only at the start of a word, so in key#1 the '#' stays part of
				// the word.
				break;
			} else {
				if (word == null)
					word = new StringBuilder();
				// A quote may begin mid-word and joins the same word: ab"c d"e yields the single
				// word abc de.
				if (c == '"' || c == '\'')
					quote = c;
				else if (c == '\\' && i + 1 < line.length())
					word.append(line.charAt(++i));
				else
					word.append(c);
			}
		}
		// An opening quote with no closing one, as in ca "my file, is an error rather than a word
		// running to the end of the line.
		if (quote != 0)
			throw new ConfigParseError("Unterminated quote in line: " + line);
		if (word != null)
			args.add(word.toString());
		return args;
	}

	/**
	 * Reads only the first occurrence of an option; returns null when the option is absent or that
	 * line has too few words.
	 */
	private String getArgument(String option, int index) {
		Vector<Vector<String>> all = options.get(option);
		if (all == null || all.get(0).size() <= index)
			return null;
		return all.get(0).get(index);
	}

	/**
	 * The profile the config describes: the first remote with its own port and protocol before
	 * the port and proto options, and the key and certificate files.
	 */
	public VpnProfile convertProfile() throws ConfigParseError {
		VpnProfile np = new VpnProfile(CONVERTED_PROFILE);
		String proto = getArgument("proto", 1);
		String port = getArgument("port", 1);
		// The arguments of remote (host, port, proto) override the port and proto options: remote
		// host 443 tcp together with port 1194 gives port 443 over TCP.
		if (options.containsKey("remote")) {
			np.mServerName = getArgument("remote", 1);
			if (np.mServerName == null)
				throw new ConfigParseError("remote needs a server name");
			if (getArgument("remote", 2) != null)
				port = getArgument("remote", 2);
			if (getArgument("remote", 3) != null)
				proto = getArgument("remote", 3);
		}
		if (port != null)
			np.mServerPort = port;
		// Only udp, tcp and tcp-client are accepted; udp6, for example, fails the conversion.
		if (proto != null) {
			if (proto.equals("udp"))
				np.mUseUdp = true;
			else if (proto.equals("tcp") || proto.equals("tcp-client"))
				np.mUseUdp = false;
			else
				throw new ConfigParseError("Unsupported protocol " + proto);
		}
		np.mCaFilename = getArgument("ca", 1);
		np.mClientCertFilename = getArgument("cert", 1);
		np.mClientKeyFilename = getArgument("key", 1);
		np.mTLSAuthFilename = getArgument("tls-auth", 1);
		np.mPKCS12Filename = getArgument("pkcs12", 1);
		return np;
	}
}
