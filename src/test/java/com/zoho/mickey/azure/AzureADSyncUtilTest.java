/*
 * Runs AzureADSyncUtil end to end against a GraphStandIn server that each test starts on a free
 * port, with five users, pages of two and one-hour tokens. Each test checks both what the hooks
 * receive and the rows left in AzureSyncDetails and AzureCredential. Domains are created through
 * AzureADSyncExample.addDomain, the same path a caller takes. RecordingSync keeps the users passed
 * to processUserData and the last summary passed to handlePostAzureFetch for the assertions. Tests
 * rewrite the users file to make the server see new users, and they set a proxy or a failing user
 * ID on RecordingSync before calling run.
 */
package com.zoho.mickey.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.sun.net.httpserver.HttpServer;
import com.zoho.mickey.azure.example.AzureADSyncExample;
import com.zoho.mickey.azure.standin.GraphStandIn;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AzureADSyncUtilTest {

	/**
	 * This counter is static and only ever incremented, so each test gets a domain ID no other
	 * test used. DataAccess keeps one in-memory database open for the whole JVM, so rows from
	 * earlier tests remain.
	 */
	private static long lastDomainID = 0;

	@TempDir
	Path tempDir;
	private Path usersFile;
	private HttpServer graph;
	private String base;

	/**
	 * A caller's subclass: it keeps what the two hooks receive.
	 */
	static class RecordingSync extends AzureADSyncUtil {
		final List<JSONObject> users = new ArrayList<>();
		JSONObject syncResponse;
		int noOfUsersProcessed;
		Proxy proxy;
		/**
		 * ID of the user at which processUserData throws. Null matches no user, so the run goes
		 * through.
		 */
		String failOn;

		RecordingSync run(long domainID, boolean isFullSync) {
			// The name is built as "domain" plus the ID, the same way addDomain names it.
			syncAzureUsers(domainID, "domain" + domainID, isFullSync);
			return this;
		}

		@Override
		public void processUserData(JSONObject userObject) throws Exception {
			// The throw comes before the user is recorded, so users holds only the earlier ones:
			// with failOn "u3" it ends as u1, u2.
			if(userObject.getString("id").equals(failOn)) {
				throw new Exception("Stopped at " + failOn);
			}
			users.add(userObject);
		}

		@Override
		public void handlePostAzureFetch(String domainName, Long domainID, Boolean isFullSync, JSONObject syncResponse, int noOfUsersProcessed) {
			// Each call overwrites both fields, so they hold only the last run's summary.
			this.syncResponse = syncResponse;
			this.noOfUsersProcessed = noOfUsersProcessed;
		}

		@Override
		protected Proxy getProxy() {
			return proxy;
		}
	}

	@BeforeEach
	void startGraph() throws Exception {
		usersFile = tempDir.resolve("users.json");
		// Five users at two a page make three pages: u1-u2, u3-u4 and u5.
		Files.writeString(usersFile, users(1, 5).toString());
		// Port 0 takes a free port. The server accepts client "client" with secret "secret" and
		// issues tokens that last 3600 seconds.
		graph = GraphStandIn.start(0, "client", "secret", usersFile, 2, 3600);
		base = "http://localhost:" + graph.getAddress().getPort();
	}

	@AfterEach
	void stopGraph() {
		graph.stop(0);
	}

	/**
	 * Both bounds are inclusive: users(1, 5) gives u1 to u5, each with id, displayName, mail and
	 * jobTitle.
	 */
	private static JSONArray users(int from, int to) {
		JSONArray users = new JSONArray();
		for(int i = from; i <= to; i++) {
			users.put(new JSONObject().put("id", "u" + i).put("displayName", "User " + i).put("mail", "u" + i + "@example.com").put("jobTitle", "Clerk"));
		}
		return users;
	}

	/**
	 * Adds a domain, with displayName (2) and mail (5) selected, as a caller does.
	 */
	private static long addDomain(String clientSecret, String tokenUrl, String graphEndPoint, String accessToken, long accessTokenExpiry) throws Exception {
		long domainID = ++lastDomainID;
		AzureADSyncExample.addDomain(domainID, "domain" + domainID, "client", clientSecret, tokenUrl, graphEndPoint, accessToken, accessTokenExpiry, 2, 5);
		return domainID;
	}

	private long addDomain(String accessToken, long accessTokenExpiry) throws Exception {
		// The token URL ends in /token and the Graph end point is base plus /v1.0, matching the
		// two routes the server answers; anything else gets a 404.
		return addDomain("secret", base + "/tenant/oauth2/v2.0/token", base + "/v1.0", accessToken, accessTokenExpiry);
	}

	private static Row row(String tableName, long domainID) throws Exception {
		// Comparator 0 means equality. getFirstRow throws when the table has no row for the
		// domain.
		return DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "DOMAINID"), domainID, 0)).getFirstRow(tableName);
	}

	private static List<String> ids(RecordingSync sync) {
		List<String> ids = new ArrayList<>();
		sync.users.forEach(user -> ids.add(user.getString("id")));
		return ids;
	}

	@Test
	void getDomainDetailsGivesTheDomainAndAddsItsSyncRow() throws Exception {
		long domainID = addDomain("stored-token", 42);
		AzureADSyncUtil util = new AzureADSyncUtil();
		HashMap details = util.getDomainDetails(domainID);
		JSONObject domainConfig = (JSONObject) details.get("domainConfig");
		assertEquals("domain" + domainID, domainConfig.getString("domainName"));
		assertEquals(domainID, domainConfig.getLong("domainID"));
		assertEquals(base + "/v1.0", domainConfig.getString("graphEndPoint"));
		assertEquals("stored-token", details.get("accessToken"));
		assertEquals(42L, details.get("accessTokenExpiry"));
		ArrayList<String> fields = (ArrayList<String>) details.get("selectedFields");
		Collections.sort(fields);
		assertEquals(List.of("displayName", "mail"), fields);
		// The first call finds no sync row and so returns none, but it inserts one with
		// NOT_YET_IMPORTED, which the second call below gets back.
		assertFalse(details.containsKey("syncDetails"));
		assertEquals("NOT_YET_IMPORTED", row("AzureSyncDetails", domainID).getString("IMPORT_STATUS"));

		JSONObject syncDetails = (JSONObject) util.getDomainDetails(domainID).get("syncDetails");
		assertEquals("NOT_YET_IMPORTED", syncDetails.getString("importStatus"));

		// An unknown domain ends as a failure whose message is the text getFirstRow throws for an
		// empty AzureDomain result.
		RecordingSync unknown = new RecordingSync().run(999_999, true);
		assertEquals("failure", unknown.syncResponse.getString("status"));
		assertEquals("No row in table AzureDomain", unknown.syncResponse.getString("errorMessage"));
	}

	@Test
	void fullSyncPassesEveryUserAndStoresTheDeltaLinkAndNewToken() throws Exception {
		// An expiry of 1 ms after the epoch is long past, so the sync has to fetch a new token,
		// which the credential checks below confirm.
		long domainID = addDomain("stale-token", 1);
		RecordingSync sync = new RecordingSync().run(domainID, true);
		assertEquals("success", sync.syncResponse.getString("status"));
		assertEquals(5, sync.noOfUsersProcessed);
		assertEquals(List.of("u1", "u2", "u3", "u4", "u5"), ids(sync));
		// u5, alone on the last page, has only id and the two selected fields: $select drops
		// jobTitle.
		assertEquals(Set.of("id", "displayName", "mail"), sync.users.get(4).keySet());
		Row syncRow = row("AzureSyncDetails", domainID);
		assertEquals("COMPLETED", syncRow.getString("IMPORT_STATUS"));
		// The last page carries a delta link instead of a next link, so NEXT_LINK is cleared and
		// DELTA_LINK is set.
		assertNull(syncRow.getString("NEXT_LINK"));
		assertTrue(syncRow.getString("DELTA_LINK").startsWith(base + "/v1.0/users/delta?"));
		Row credentialRow = row("AzureCredential", domainID);
		assertNotEquals("stale-token", credentialRow.getString("ACCESSTOKEN"));
		// A lifetime of 3600 s is 3_600_000 ms, so this bound leaves 100 s for the run itself.
		assertTrue(credentialRow.getLong("ACCESSTOKENEXPIRY") > System.currentTimeMillis() + 3_500_000);
	}

	@Test
	void incrementalSyncResumesAnInterruptedRunThenGetsOnlyNewUsers() throws Exception {
		long domainID = addDomain("stale-token", 1);
		RecordingSync interrupted = new RecordingSync();
		// u3 opens the second page, so the run stops only after the whole first page has been
		// handled.
		interrupted.failOn = "u3";
		interrupted.run(domainID, true);
		assertEquals("failure", interrupted.syncResponse.getString("status"));
		assertEquals("Stopped at u3", interrupted.syncResponse.getString("errorMessage"));
		assertEquals(List.of("u1", "u2"), ids(interrupted));
		// The failed run stays IN_PROGRESS rather than COMPLETED, which lets the next run resume.
		assertEquals("IN_PROGRESS", row("AzureSyncDetails", domainID).getString("IMPORT_STATUS"));

		// An incremental run on an unfinished import continues from the page that failed, fetching
		// u3 again. It does not restart from the beginning or use a delta link.
		RecordingSync resumed = new RecordingSync().run(domainID, false);
		assertEquals(List.of("u3", "u4", "u5"), ids(resumed));
		assertEquals("COMPLETED", row("AzureSyncDetails", domainID).getString("IMPORT_STATUS"));

		// With eight users, the stored delta link holds $deltatoken=5, so the server starts at
		// index 5 and sends u6 and u7, then u8 on a second page.
		Files.writeString(usersFile, users(1, 8).toString());
		RecordingSync incremental = new RecordingSync().run(domainID, false);
		assertEquals("success", incremental.syncResponse.getString("status"));
		assertEquals(List.of("u6", "u7", "u8"), ids(incremental));
	}

	@Test
	void storedTokenIsUsedUntilItExpires() throws Exception {
		long domainID = addDomain("stale-token", 1);
		new RecordingSync().run(domainID, true);
		Row credentialRow = row("AzureCredential", domainID);
		// With a wrong secret, only the stored token lets the sync through.
		long wrongSecretID = addDomain("wrong", base + "/tenant/oauth2/v2.0/token", base + "/v1.0", credentialRow.getString("ACCESSTOKEN"), credentialRow.getLong("ACCESSTOKENEXPIRY"));
		// The server would answer the wrong secret with invalid_client, so success means no token
		// was requested.
		assertEquals("success", new RecordingSync().run(wrongSecretID, true).syncResponse.getString("status"));

		UpdateQuery expire = new UpdateQueryImpl("AzureCredential");
		expire.setCriteria(new Criteria(Column.getColumn("AzureCredential", "DOMAINID"), wrongSecretID, 0));
		expire.setUpdateColumn("ACCESSTOKENEXPIRY", 1L);
		DataAccess.update(expire);
		RecordingSync sync = new RecordingSync().run(wrongSecretID, true);
		assertEquals("failure", sync.syncResponse.getString("status"));
		// The token endpoint's 401 body arrives as a string errorMessage that holds its JSON.
		assertEquals("invalid_client", new JSONObject(sync.syncResponse.getString("errorMessage")).getString("error"));
	}

	@Test
	void graphAndNetworkErrorsAreReportedAsFailures() throws Exception {
		// A token that was never issued, with an expiry of Long.MAX_VALUE, is sent as is. The
		// server rejects it with 401, and errorMessage is then the Graph error body as a JSON
		// object rather than a string.
		RecordingSync sync = new RecordingSync().run(addDomain("not-issued", Long.MAX_VALUE), true);
		assertEquals("failure", sync.syncResponse.getString("status"));
		assertEquals("InvalidAuthenticationToken", sync.syncResponse.getJSONObject("errorMessage").getJSONObject("error").getString("code"));

		int closedPort;
		// Binding port 0 and then closing the socket gives a port that nothing listens on, so the
		// connection is refused.
		try(ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		JSONObject response = new AzureADSyncUtil().getDataFromAzure("token", "http://localhost:" + closedPort + "/v1.0/users/delta", "mail", false);
		// A connection that never gets a response gives code -1 and a Graph-shaped error with code
		// NETWORK_ERROR.
		assertEquals(-1, response.getInt("responseCode"));
		assertEquals("NETWORK_ERROR", response.getJSONObject("responseJSON").getJSONObject("error").getString("code"));
	}

	@Test
	void proxySyncSendsTokenAndGraphRequestsThroughTheProxy() throws Exception {
		// The .invalid hosts never resolve: only the proxy, the stand-in, can serve them.
		long domainID = addDomain("secret", "http://login.invalid/tenant/oauth2/v2.0/token", "http://graph.invalid/v1.0", "stale-token", 1);
		RecordingSync sync = new RecordingSync();
		// The proxy address is the server itself. Requests for the unresolvable hosts reach it
		// with their Host header intact.
		sync.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", graph.getAddress().getPort()));
		sync.run(domainID, true);
		assertEquals("success", sync.syncResponse.getString("status"));
		assertEquals(5, sync.noOfUsersProcessed);
		// The server builds links from the Host header, so the stored delta link names
		// graph.invalid, the host the requests were sent for.
		assertTrue(row("AzureSyncDetails", domainID).getString("DELTA_LINK").startsWith("http://graph.invalid/v1.0/users/delta?"));
	}
}
