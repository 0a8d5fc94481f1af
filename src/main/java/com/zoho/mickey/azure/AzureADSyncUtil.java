/*
 * Synchronises users from Azure AD into the host system through the Graph users/delta query.
 * Domain settings, the stored token and the saved paging state are read from the database first.
 * The code then fetches pages in a loop, refreshing the client-credentials token whenever it has
 * expired, and passes each user to the overridable processUserData hook. After each page it stores
 * the next or delta link and the import status, so a later incremental run can resume. Per-run
 * state lives in instance fields that initialize resets. The token cache is filled by
 * getDomainDetails, so that method must run before getLatestAccessToken.
 */
package com.zoho.mickey.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p> This acts as base class for doing Sync with Azure.
 * <p> This class handles:
 * <ol>
 *   <li>Gives domain details from DB.
 *   <li>Gives latest user details from Azure by possibly using delta link or next link.
 *   <li>Process User details.
 *   <li>Update DB with sync end point.
 * </ol>
 * <p>User can overide any methods by extending this class
 */
public class AzureADSyncUtil {
	
	private static Logger logger = Logger.getLogger(AzureADSyncUtil.class.getName());
	/**
	 * Lazily created shared instance. getInstance always builds the base class, so overridden
	 * hooks only run on subclass instances created directly.
	 */
	private static AzureADSyncUtil azureADSyncUtil = null;
	
	private String domainName;
	private Long  domainID;
	private Boolean isFullSync;
	/**
	 * Holds status and errorMessage for the current run and is handed to handlePostAzureFetch.
	 * initialize replaces it, so results from an earlier run never carry over.
	 */
	private JSONObject syncResponse;
	/**
	 * Counts users whose processUserData call returned normally during this run; initialize resets
	 * it to zero.
	 */
	private int noOfUsersProcessed=0;
	/**
	 * Cached token and its expiry in epoch milliseconds. getDomainDetails loads it from the
	 * database and getLatestAccessToken replaces it after a refresh; getLatestAccessToken reads
	 * the expiry from here, so the cache must be loaded first.
	 */
	private HashMap accessTokenDetails=new HashMap();
	/**
	 * Static cache from field ID to Graph property name, shared by every instance. While it is
	 * non-empty, the database table is not read again.
	 */
	private static HashMap<Long,String> azureSupportedFieldList = new HashMap<>();
	
	/**
	 * Returns the same object on every later call.
	 */
	public static AzureADSyncUtil getInstance() throws Exception {
		if(azureADSyncUtil == null) {
			azureADSyncUtil = new AzureADSyncUtil();
		}
		return azureADSyncUtil;
	}
	
	/**
	 * syncAzureUsers calls this first, so a reused instance starts each run with a zero count and
	 * an empty response.
	 */
	public void initialize(String domainName,Long domainID,Boolean isFullSync) throws Exception {
		this.domainName=domainName;
		this.domainID=domainID;
		this.isFullSync=isFullSync;
		this.noOfUsersProcessed=0;
		this.syncResponse=new JSONObject();
	}
	
    /**
    * This gives domain details such as domain name, client ID, client secret, token URL, graph end point, access token and sync details like next link, delta link and domain import status.
    */
	public HashMap getDomainDetails(Long domainID) throws Exception{
		
		// Result keys are domainConfig, accessToken, accessTokenExpiry, selectedFields, and
		// syncDetails. syncDetails is present only when a sync row already exists.
		HashMap domainDetails = new HashMap();
		// Construct SQL query to get domain details from DB.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AzureDomain"));
		// Joins each related table on DOMAINID so that one query returns the domain row together
		// with its credential, selected-field and sync-state rows, which are then read per table
		// from the DataObject.
		Join azureJoin = new Join("AzureDomain","AzureCredential",new String[] { "DOMAINID" }, new String[] { "DOMAINID" },1);
		sql.addJoin(azureJoin);
		azureJoin = new Join("AzureDomain","AzureSelectedFieldList",new String[] { "DOMAINID" }, new String[] { "DOMAINID" },1);
		sql.addJoin(azureJoin);
		azureJoin = new Join("AzureDomain","AzureSyncDetails",new String[] { "DOMAINID" }, new String[] { "DOMAINID" },1);
		sql.addJoin(azureJoin);
		
		Criteria domainCrit = new Criteria(Column.getColumn("AzureDomain","DOMAINID"), domainID,0);
		sql.setCriteria(domainCrit);
		sql.addSelectColumn(Column.getColumn("AzureDomain", "*"));
		sql.addSelectColumn(Column.getColumn("AzureCredential", "*"));
		sql.addSelectColumn(Column.getColumn("AzureSelectedFieldList", "*"));
		sql.addSelectColumn(Column.getColumn("AzureSyncDetails", "*"));
		DataObject domainDO = DataAccess.get(sql);
		
		Row domainRow=domainDO.getFirstRow("AzureDomain");
		// Construct domain config JSON from AzureDomain table and store in domain details.
		JSONObject domainJSON = new JSONObject();
		domainJSON.put("domainName", domainRow.getString("DOMAINNAME"));
		domainJSON.put("domainID", domainRow.getLong("DOMAINID"));
		domainJSON.put("clientID", domainRow.getString("CLIENTID"));
		domainJSON.put("clientSecret", domainRow.getString("CLIENTSECRET"));
		domainJSON.put("tokenUrl", domainRow.getString("TOKENURL"));
		domainJSON.put("graphEndPoint", domainRow.getString("GRAPHENDPOINT"));
		domainDetails.put("domainConfig", domainJSON);
		
		// Get access token details from DB and store in domain details.
		Row credentialRow = domainDO.getFirstRow("AzureCredential");
		String accessToken = credentialRow.getString("ACCESSTOKEN");
		Long accessTokenExpiry = credentialRow.getLong("ACCESSTOKENEXPIRY");
		domainDetails.put("accessToken", accessToken);
		domainDetails.put("accessTokenExpiry", accessTokenExpiry);
		// Copied into the instance cache so that getLatestAccessToken can check expiry without
		// another database read.
		accessTokenDetails.put("accessToken",accessToken);
		accessTokenDetails.put("accessTokenExpiry",accessTokenExpiry);

		Row syncDetailsRow = domainDO.getRow("AzureSyncDetails");
		if(syncDetailsRow != null){
			JSONObject syncDetailsJSON = new JSONObject();
			// org.json drops a key whose value is null, so a null link column leaves no key and
			// the has checks in syncAzureUsers skip it.
			syncDetailsJSON.put("nextLink", syncDetailsRow.getString("NEXT_LINK"));
			syncDetailsJSON.put("deltaLink", syncDetailsRow.getString("DELTA_LINK"));
			syncDetailsJSON.put("importStatus", syncDetailsRow.getString("IMPORT_STATUS"));
			domainDetails.put("syncDetails", syncDetailsJSON);
		}
		else {
			// On a first run a NOT_YET_IMPORTED row is created, but syncDetails stays out of this
			// result, so syncAzureUsers starts from the base delta URL.
			addSyncDetailsTableInitialEntry(domainID);
		}
		
		Iterator itr = domainDO.getRows("AzureSelectedFieldList");
		HashMap supportedFieldList = getSupportedFieldList();
		ArrayList<String> fieldList= new ArrayList<String>();
		while(itr.hasNext()) {
			 Row fieldRow = (Row)itr.next();
			 // Each selected AZURE_FIELD_ID is turned into its Graph property name through the
			 // cached supported list, keeping the order in which the rows are returned.
			 fieldList.add((String)supportedFieldList.get(fieldRow.getLong("AZURE_FIELD_ID")));
		}
		domainDetails.put("selectedFields", fieldList);
		return domainDetails;
		
	}
	
	/**
     * This gives list of all supported fields for Azure.
     */
	public HashMap getSupportedFieldList() throws Exception {
		// Loads the whole table once. If the table is empty, the map stays empty and every call
		// queries the database again.
		if(azureSupportedFieldList.isEmpty()) {
			DataObject supportedFieldDO = DataAccess.get("AzureSupportedFieldList",(Criteria)null);
			Iterator itr = supportedFieldDO.getRows("AzureSupportedFieldList");
			while(itr.hasNext()) {
				Row supportedFieldRow = (Row)itr.next();
				azureSupportedFieldList.put(supportedFieldRow.getLong("ID"), supportedFieldRow.getString("AZURE_FIELD_NAME"));
			}
		}
		return azureSupportedFieldList;
	}
	
	protected HashMap getLatestAccessToken(JSONObject domainConfig) throws Exception {
		
		// A refresh happens only once the current time has reached or passed the stored expiry;
		// otherwise the cached token is returned unchanged.
		if(System.currentTimeMillis() >= (Long)accessTokenDetails.get("accessTokenExpiry")){
			// Access token expired generate one more access token.
			logger.log(Level.INFO,"Azure:::util:::gettingLatestAccessToken:::");
			HashMap<String,String> accessTokenResult = getAccessTokenUsingAPI(domainConfig.getString("clientID"), domainConfig.getString("clientSecret"),domainConfig.getString("tokenUrl"),domainConfig.getString("graphEndPoint"));
			if("success".equals(accessTokenResult.get("status"))) {
				// Successful in generating access token. Update acess token details in DB and in domain details.
				String latestAccessToken = accessTokenResult.get("access_token");
				Long latestAccessTokenExpiry = Long.valueOf(accessTokenResult.get("access_token_expiry"));
				// Saved to the database before the cache is updated, so both hold the same token
				// for later runs.
				updateAzureCredentials(domainConfig.getLong("domainID"), latestAccessToken, latestAccessTokenExpiry);
				accessTokenDetails.put("accessToken",latestAccessToken);
				accessTokenDetails.put("accessTokenExpiry",latestAccessTokenExpiry);
			}
			else {
				// Failure in generating access token.
				throw new Exception(accessTokenResult.get("message"));
			}
		}
		return accessTokenDetails;
	}
	
	private void updateAzureCredentials(Long domainID,String accessToken, Long accessTokenExpiry) throws Exception {
		// Updates the token columns of the credential row matching this domain.
		UpdateQuery updateQuery = new UpdateQueryImpl("AzureCredential");
		Criteria criteria = new Criteria(Column.getColumn("AzureCredential", "DOMAINID"), domainID, 0);
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn("ACCESSTOKEN",accessToken);
		updateQuery.setUpdateColumn("ACCESSTOKENEXPIRY",accessTokenExpiry);
		DataAccess.update(updateQuery);
	}
	
	private void addSyncDetailsTableInitialEntry(Long domainID) throws Exception {
		DataObject syncDetailsDO = new WritableDataObject();
		Row syncDetailsRow = new Row("AzureSyncDetails");
		syncDetailsRow.set("DOMAINID",domainID);
		// Both link columns are left unset; the status marks a domain that has never been
		// imported.
		syncDetailsRow.set("IMPORT_STATUS","NOT_YET_IMPORTED");
		syncDetailsDO.addRow(syncDetailsRow);
		DataAccess.add(syncDetailsDO);
	}
	
	/**
	 * Writes one column of the domain's sync row; syncAzureUsers uses it for NEXT_LINK, DELTA_LINK
	 * and IMPORT_STATUS.
	 */
	private void updateSyncDetails(Long domainID,String columnName,String columnValue) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("AzureSyncDetails");
		Criteria criteria = new Criteria(Column.getColumn("AzureSyncDetails", "DOMAINID"), domainID, 0);
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn(columnName,columnValue);
		DataAccess.update(updateQuery);
	}
	
	/**
     * This gets Azure user details over HTTP.
     */
	public JSONObject getDataFromAzure(String accessToken, String apiURL,String fields, boolean isNextLink){
		// The proxy comes from getProxy, which returns null by default, so the connection is made
		// directly.
		return getDataFromAzure(accessToken, apiURL, fields, isNextLink, getProxy());
	}

	public JSONObject getDataFromAzure(String accessToken, String apiURL,String fields, boolean isNextLink, Proxy proxy) {
		// Always returns responseCode and responseJSON, on success and on failure alike.
		JSONObject response = new JSONObject();
		try{
			// Append the selected fields to the url
			if (! "".equals(fields) && ! isNextLink) {
				if (apiURL.contains("?")) {
					apiURL += "&";
				} else {
					apiURL += "?";
				}
				apiURL += "$select=" + fields;
			}
			URL url = new URL(apiURL);
			// When the proxy is null, the connection uses the default route.
			HttpURLConnection con = proxy != null ? (HttpURLConnection) url.openConnection(proxy) : (HttpURLConnection) url.openConnection();
			con.setRequestProperty("Authorization", "Bearer " + accessToken);
			con.setRequestProperty("Accept", "application/json");
			// Reads and connects each time out after 20 seconds.
			con.setReadTimeout(20000);
			con.setConnectTimeout(20000);
			BufferedReader reader;
			int responseCode = con.getResponseCode();
			// Non-200 bodies are read from the error stream, so the Graph error JSON is still
			// parsed and passed back to the caller.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}else{
				reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			}
			String line;
			StringBuffer buffer = new StringBuffer();
			// Try-with-resources on an existing effectively final variable closes the reader once
			// the body has been read.
			try (reader) {
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
			}
			response.put("responseCode", responseCode);
			// A body that is not JSON throws here and is reported below as INTERNAL_ERROR with
			// code 0.
			response.put("responseJSON", new JSONObject(buffer.toString()));
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching data from Azure:::",e);
			boolean isNetworkError = false;
			Throwable cause = e;
			// Walks the cause chain so that socket or DNS failures wrapped in other exceptions
			// still count as network errors. Network errors give code -1 and everything else gives
			// 0; neither equals 200, so the caller treats both as failures.
			while(cause != null){
				if(cause instanceof SocketException || cause instanceof UnknownHostException){
					isNetworkError = true;
					break;
				}
				cause = cause.getCause();
			}
			response.put("responseCode",isNetworkError ? -1 : 0);
			JSONObject errorJSON = new JSONObject();
			errorJSON.put("code",isNetworkError ? "NETWORK_ERROR" : "INTERNAL_ERROR" );
			errorJSON.put("message",e.getMessage() != null ?  e.getMessage() : "");
			response.put("responseJSON", new JSONObject().put("error", errorJSON));
		}
		return response;
	}
	
	/**
	 * Example: ["id","mail"] becomes "id,mail", while a null or empty list gives "", which makes
	 * getDataFromAzure add no $select.
	 */
	public String getCommaSeparatedSelectedFields(ArrayList<String> selectedFields) {
		
		String commaSeparatedFields = "";
		if(selectedFields == null) return commaSeparatedFields;
		for (String field: selectedFields) {
			if(!"".equals(commaSeparatedFields)) {
				commaSeparatedFields += ",";
			}
			commaSeparatedFields += field;
		}
		return commaSeparatedFields;
	}
	
    public void syncAzureUsers(Long domainID,String domainName,Boolean isFullSync) {
	    try{
	    	initialize(domainName,domainID,isFullSync);
	        HashMap domainDetails = getDomainDetails(domainID);
	        boolean haveNextLink=false;
	        // Create Azure end point
	        String apiURL = ((JSONObject)domainDetails.get("domainConfig")).getString("graphEndPoint") + "/users/delta";
	        // An incremental run first resumes an interrupted paging sequence from nextLink;
	        // failing that, it asks only for changes since the last completed sync through
	        // deltaLink.
	        if(!isFullSync && domainDetails.containsKey("syncDetails")) {
	        	JSONObject syncDetailsJSON = (JSONObject)domainDetails.get("syncDetails");
	        	if(syncDetailsJSON.has("nextLink")){
	        		apiURL = syncDetailsJSON.getString("nextLink");
	        	}
	        	else if(syncDetailsJSON.has("deltaLink")){
	        		apiURL = syncDetailsJSON.getString("deltaLink");
	        	}
	        }
	        String fields = getCommaSeparatedSelectedFields((ArrayList<String>)domainDetails.get("selectedFields"));
	        // Set before fetching. The failure branch and the catch never change it, so a failed
	        // run leaves IN_PROGRESS in the database.
	        updateSyncDetails(domainID, "IMPORT_STATUS", "IN_PROGRESS");
	        do {
	        	
	        	// Get latest access token
	        	 HashMap latestToken = getLatestAccessToken((JSONObject)domainDetails.get("domainConfig"));
	        	 
	        	 // Get latest user details from Azure
	             JSONObject response = getDataFromAzure((String)latestToken.get("accessToken"),apiURL,fields, haveNextLink);
	             if(response.getInt("responseCode") == HttpURLConnection.HTTP_OK) {
	             	JSONObject userJSON = response.getJSONObject("responseJSON");
	             	JSONArray values = userJSON.getJSONArray("value");
	             	// Process each user
	             	for(int i=0;i<values.length();i++) {
	             		JSONObject userObject = (JSONObject) values.get(i);
	             		// An exception from the hook aborts the whole loop through the outer
	             		// catch; users already processed stay counted.
	             		processUserData(userObject);
	             		noOfUsersProcessed++;
	             	}
	             	if(userJSON.has("@odata.nextLink")) {
	             		haveNextLink=true;
	             		apiURL=userJSON.getString("@odata.nextLink");
	             		// Saved after each page, so an incremental run after a failure resumes
	             		// from this page instead of restarting.
	             		updateSyncDetails(domainID, "NEXT_LINK", apiURL);
		             }
	             	else if(userJSON.has("@odata.deltaLink")) {
	             		haveNextLink=false;
	             		updateSyncDetails(domainID, "NEXT_LINK", null);
	             		updateSyncDetails(domainID, "DELTA_LINK", userJSON.getString("@odata.deltaLink"));
	             		updateSyncDetails(domainID, "IMPORT_STATUS", "COMPLETED");
	             		syncResponse.put("status", "success");
	             	}
	             }
	             else {
	            	 // Any non-200 code, including -1 and 0 from getDataFromAzure, ends the loop.
	            	 // The returned error JSON becomes errorMessage.
	            	 haveNextLink=false;
	            	 syncResponse.put("status", "failure");
	            	 syncResponse.put("errorMessage", response.getJSONObject("responseJSON"));
	             }
	        }while(haveNextLink);
	    } catch (Exception e) {
	    	logger.log(Level.SEVERE,"Error while processing Azure Users:::", e);
	    	syncResponse.put("status", "failure");
	    	syncResponse.put("errorMessage", e.getMessage());
		}
	    finally {
	    	// Runs on success, failure and exception alike, receiving the run's response and user
	    	// count.
	    	handlePostAzureFetch(domainName, domainID, isFullSync, syncResponse, noOfUsersProcessed);
	    }
	}
    
    /**
     * This method handle processing of user data.
     * Users can override this method to process user data based on their needs.
     */
    public void processUserData(JSONObject userObject) throws Exception{
    }
    
    /**
     * This method is used for handling post Azure fetches.
     * Users can override this method to provide implementations accordingly.
     */
    public void handlePostAzureFetch(String domainName,Long domainID,Boolean isFullSync, JSONObject syncResponse,int noOfUsersProcessed){
    	// Example: Post fetching azure users you may want to do certain key practions like
    	// deleting users in your system which are deleted in Azure and so on and do the bulk operations together.
    }
    
    
    /**
     * This generate access token using client credentials grant of Azure.
     */
    public HashMap<String,String> getAccessTokenUsingAPI(String clientID,String clientSecret,String tokenUrl, String graphEndPoint) throws Exception{
    	// Uses the proxy from getProxy, the same hook as the Graph requests.
    	return getAccessTokenUsingAPI(clientID, clientSecret, tokenUrl, graphEndPoint, getProxy());
    }
    
    public HashMap<String,String> getAccessTokenUsingAPI(String clientID,String clientSecret,String tokenUrl, String graphEndPoint, Proxy proxy) throws Exception{
    	
    	HashMap<String,String> accessTokenAPIResult = new HashMap<>();
        logger.log(Level.INFO,"Azure:::util:::getAccessTokenUsingAPI:::");
        
        // With the client-credentials grant, the application authenticates itself with its ID and
        // secret sent as HTTP Basic credentials, and no user is involved.
        AuthorizationGrant clientGrant = new ClientCredentialsGrant();
        ClientAuthentication clientAuth = new ClientSecretBasic(new ClientID(clientID), new Secret(clientSecret));
        // The scope is the Graph root plus "/.default", which asks for the application's
        // configured permissions; a version suffix would make the scope invalid, so it is stripped
        // first.
        Scope scope = new Scope(getVersionRemovedGraphEndPoint(graphEndPoint)+ "/.default");
        TokenRequest request = new TokenRequest(URI.create(tokenUrl),clientAuth,clientGrant,scope);
        
        HTTPRequest httpRequest = request.toHTTPRequest();
        if (proxy != null) {
        	httpRequest.setProxy(proxy);
        }
        TokenResponse response;

        try {
			response = TokenResponse.parse(httpRequest.send());
		} catch(SocketException | UnknownHostException e) {
			logger.log(Level.SEVERE,"Network error while fetching access token:::",e);
			accessTokenAPIResult.put("status","failure");
			// Failures use status_code "4000" and success uses "2000"; getLatestAccessToken checks
			// only status.
			accessTokenAPIResult.put("status_code","4000");
			JSONObject errorJSON = new JSONObject();
			errorJSON.put("error","NETWORK_ERROR");
			accessTokenAPIResult.put("message",errorJSON.toString());
			return accessTokenAPIResult;
		}

        if(!response.indicatesSuccess()){
            TokenErrorResponse errorResponse = response.toErrorResponse();
            logger.log(Level.SEVERE,"Azure:::util:::Error while getting access token:::{0}",errorResponse.getErrorObject().toJSONObject().toJSONString());
            accessTokenAPIResult.put("status","failure");
            accessTokenAPIResult.put("status_code","4000");
            accessTokenAPIResult.put("message",errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
        else{
            AccessTokenResponse successResponse = response.toSuccessResponse();
            AccessToken accessToken = successResponse.getTokens().getAccessToken();
            accessTokenAPIResult.put("status","success");
            accessTokenAPIResult.put("status_code","2000");
            accessTokenAPIResult.put("access_token",accessToken.getValue());
            // Lifetime is in seconds: a lifetime of 3600 gives now plus 3,600,000 ms. Nimbus
            // reports 0 when no lifetime is given, which makes the token count as expired on the
            // next check.
            accessTokenAPIResult.put("access_token_expiry",String.valueOf(System.currentTimeMillis() + accessToken.getLifetime() * 1000L));
        }
        return accessTokenAPIResult;
    }

	// Strips a trailing API version (e.g. /v1.0 or /beta) from the graph end point
	private String getVersionRemovedGraphEndPoint(String graphEndPoint) {

    	// "/v2" and "/v1.0" both match because the minor part is optional, while "/beta2" is left
    	// as is because "beta" must end the string.
    	Pattern versionPattern = Pattern.compile("/(v\\d+(\\.\\d+)?|beta)$");
		Matcher matcher = versionPattern.matcher(graphEndPoint);
		return matcher.replaceAll("");
	}

	/**
	 * Override to route both the Graph and token requests through a proxy; null means a direct
	 * connection.
	 */
	protected Proxy getProxy() {
    	return null;
	}
}
