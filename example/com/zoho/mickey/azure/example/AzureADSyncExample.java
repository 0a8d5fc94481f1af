/*
 * Registers one domain by writing its configuration, credential and field-selection rows in a
 * single DataAccess.add. It then drives AzureADSyncUtil through two overridden hooks:
 * processUserData receives each fetched user, and handlePostAzureFetch receives the summary once a
 * run ends. main has to call addDomain before syncAzureUsers, since the sync finds the domain by
 * its ID. The incremental run after the full one goes on from what the full run stored.
 */
package com.zoho.mickey.azure.example;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.azure.AzureADSyncUtil;

import org.json.JSONObject;

/**
 * A caller of AzureADSyncUtil: it adds one domain, then runs a full sync and an incremental one,
 * printing each user and each outcome.
 * Arguments: client ID, client secret, token URL, Graph end point.
 */
public class AzureADSyncExample extends AzureADSyncUtil {

	@Override
	public void processUserData(JSONObject userObject) {
		System.out.println("User: " + userObject);
	}

	@Override
	public void handlePostAzureFetch(String domainName, Long domainID, Boolean isFullSync, JSONObject syncResponse, int noOfUsersProcessed) {
		// status is "success" or "failure", and optString gives an empty string if it is absent.
		// errorMessage, present on failure, may be a string or a JSON object, so get prints either
		// form.
		System.out.println((isFullSync ? "Full" : "Incremental") + " sync of " + domainName + ": " + syncResponse.optString("status")
				+ ", " + noOfUsersProcessed + " users processed" + (syncResponse.has("errorMessage") ? ", error: " + syncResponse.get("errorMessage") : ""));
	}

	/**
	 * Adds a domain, its credential row and its selected fields (IDs of AzureSupportedFieldList).
	 */
	public static void addDomain(Long domainID, String domainName, String clientID, String clientSecret, String tokenUrl, String graphEndPoint,
			String accessToken, Long accessTokenExpiry, long... fieldIDs) throws Exception {
		// All rows share one DataObject, so one add call inserts them in the order they were
		// added: the domain row first, then the rows keyed by its DOMAINID.
		DataObject domainDO = new WritableDataObject();
		Row row = new Row("AzureDomain");
		row.set("DOMAINID", domainID);
		row.set("DOMAINNAME", domainName);
		row.set("CLIENTID", clientID);
		row.set("CLIENTSECRET", clientSecret);
		row.set("TOKENURL", tokenUrl);
		row.set("GRAPHENDPOINT", graphEndPoint);
		domainDO.addRow(row);
		row = new Row("AzureCredential");
		row.set("DOMAINID", domainID);
		row.set("ACCESSTOKEN", accessToken);
		// The expiry is in epoch milliseconds. One already past, like the 0 that main passes,
		// makes the first sync fetch a new token.
		row.set("ACCESSTOKENEXPIRY", accessTokenExpiry);
		domainDO.addRow(row);
		// Passing no field IDs gives a domain with no AzureSelectedFieldList rows.
		for(long fieldID : fieldIDs) {
			row = new Row("AzureSelectedFieldList");
			row.set("DOMAINID", domainID);
			row.set("AZURE_FIELD_ID", fieldID);
			domainDO.addRow(row);
		}
		DataAccess.add(domainDO);
	}

	public static void main(String[] args) throws Exception {
		// No token yet: the first page fetches one. Fields: displayName, mail, jobTitle.
		addDomain(1L, "example.com", args[0], args[1], args[2], args[3], null, 0L, 2, 5, 7);
		AzureADSyncExample example = new AzureADSyncExample();
		example.syncAzureUsers(1L, "example.com", true);
		// Because it runs after the full sync, it gets only the users added since then.
		example.syncAzureUsers(1L, "example.com", false);
	}
}
