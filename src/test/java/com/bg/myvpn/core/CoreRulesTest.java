/*
 * Tests that config text run through ConfigParser becomes the expected VpnProfile fields, and that
 * malformed text raises ConfigParseError. They also check checkProfile's result codes and how
 * VpnStatus maps engine state names to string resources and connection levels. Every profile is
 * built through the parse helper; the last test registers a listener on VpnStatus and records the
 * level of each state update in call order.
 */
package com.bg.myvpn.core;

import static org.junit.Assert.*;

import com.bg.myvpn.R;
import com.bg.myvpn.vpn.VpnProfile;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** ConfigParser's rules, VpnProfile's check and VpnStatus's state mapping. */
public class CoreRulesTest {

	/**
	 * Runs parseConfig before convertProfile; a ConfigParseError escapes to the caller, which
	 * brokenConfigsAreRefused relies on.
	 */
	private static VpnProfile parse(String config) throws Exception {
		ConfigParser parser = new ConfigParser();
		parser.parseConfig(new StringReader(config));
		return parser.convertProfile();
	}

	@Test
	public void optionsTakeQuotedArgumentsAndSkipComments() throws Exception {
		// Blank lines and lines starting with # or ; are skipped, so the final ;remote never
		// replaces the first remote. A trailing # ends the arguments, double quotes keep the inner
		// space, single quotes keep backslashes literal, and escaped quotes inside double quotes
		// come out as plain quotes.
		VpnProfile profile = parse("# a comment\n; another\n\n--remote \"my server.example\" 443 # trailing\n"
				+ "ca 'C:\\keys\\ca.crt'\ncert \"a \\\"b\\\".crt\"\n;remote other.example\n");
		assertEquals("my server.example", profile.mServerName);
		assertEquals("443", profile.mServerPort);
		assertEquals("C:\\keys\\ca.crt", profile.mCaFilename);
		assertEquals("a \"b\".crt", profile.mClientCertFilename);
	}

	@Test
	public void inlineBlocksBecomeInlineData() throws Exception {
		VpnProfile profile = parse("remote a.example\n<ca>\n-----BEGIN-----\n# not a comment\n</ca>\n<tls-auth>\nKEY\n</tls-auth>\n");
		// Block lines are kept verbatim after INLINE_TAG, each ending in a newline, so the # line
		// counts as data; no key block leaves the key null.
		assertEquals(VpnProfile.INLINE_TAG + "-----BEGIN-----\n# not a comment\n", profile.mCaFilename);
		assertEquals(VpnProfile.INLINE_TAG + "KEY\n", profile.mTLSAuthFilename);
		assertNull(profile.mClientKeyFilename);
	}

	@Test
	public void theFirstRemotesPortAndProtoWinOverPortAndProto() throws Exception {
		// With a remote that names no port or protocol, the standalone port and proto lines supply
		// them.
		VpnProfile tcp = parse("proto tcp\nport 110\nremote a.example\n");
		assertFalse(tcp.mUseUdp);
		assertEquals("110", tcp.mServerPort);
		// The first remote's own 1194 and udp override port 110 and proto tcp-client, and
		// getConfigFile writes that remote back unchanged.
		VpnProfile udp = parse("proto tcp-client\nport 110\nremote b.example 1194 udp\nremote c.example 443 tcp\n");
		assertEquals("b.example", udp.mServerName);
		assertTrue(udp.mUseUdp);
		assertEquals("1194", udp.mServerPort);
		assertTrue(udp.getConfigFile(null).contains("remote b.example 1194 udp\n"));
	}

	@Test
	public void brokenConfigsAreRefused() throws Exception {
		// Covers an unclosed block, an unmatched quote, an unknown protocol and a remote with no
		// host; any other exception type fails the test.
		for (String broken : new String[] { "remote a.example\n<ca>\nnever closed\n", "remote \"a.example 443\n",
				"remote a.example\nproto sctp\n", "remote\n" }) {
			try {
				parse(broken);
				fail("parsed: " + broken);
			} catch (ConfigParser.ConfigParseError expected) {
			}
		}
		assertEquals(R.string.remote_no_server_selected, parse("client\nport 110\n").checkProfile(null));
		assertEquals(R.string.no_error_found, parse("remote a.example\n").checkProfile(null));
	}

	@Test
	public void engineStatesMapToTheirStringsAndLevels() {
		String[] names = { "CONNECTING", "WAIT", "TCP_CONNECT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES",
				"CONNECTED", "AUTH_FAILED", "EXITING", "NOPROCESS", "RECONNECTING", "SOMETHING_NEW" };
		int[] strings = { R.string.state_connecting, R.string.state_wait, R.string.state_tcp_connect, R.string.state_auth,
				R.string.state_get_config, R.string.state_assign_ip, R.string.state_add_routes, R.string.state_connected,
				R.string.state_auth_failed, R.string.state_exiting, R.string.state_noprocess, R.string.state_reconnecting,
				R.string.unknown_state };
		// The state name is the failure message; the unknown SOMETHING_NEW falls back to
		// unknown_state.
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], strings[i], VpnStatus.getLocalizedState(names[i]));

		List<VpnStatus.ConnectionStatus> levels = new ArrayList<VpnStatus.ConnectionStatus>();
		VpnStatus.addStateListener((state, message, resId, level) -> levels.add(level));
		VpnStatus.updateStateString("CONNECTED", "SUCCESS");
		VpnStatus.updateStateString("AUTH_FAILED", "");
		VpnStatus.updateStateString("EXITING", "SIGINT");
		// The message text does not affect the level: EXITING with SIGINT still yields
		// LEVEL_NOTCONNECTED.
		assertEquals(List.of(VpnStatus.ConnectionStatus.LEVEL_CONNECTED, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED,
				VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED), levels);
	}
}
