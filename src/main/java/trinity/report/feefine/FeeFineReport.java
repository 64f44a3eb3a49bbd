package trinity.report.feefine;

import java.io.Console;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class FeeFineReport provides fees & fines totals per patron based on Date Range
 */

public class FeeFineReport {

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws InterruptedException the interrupted exception
	 */
	public static void main(String[] args) throws IOException, InterruptedException, Exception {
		String tenant = System.getProperty("okapi.tenant", "YOUR_TENANT_ID");
		String endpoint = System.getProperty("okapi.url", "https://okapi-library.example");
		
		Scanner scanner = new Scanner(System.in);  // Create a Scanner object		 
		System.out.println("FOLIO username:");
		String userName = scanner.nextLine();  
		
		Console console = System.console();
		console.printf("FOLIO password (it won't display on the screen): ");
		char[] passwordChars = console.readPassword();
		// readPassword returns null at end of input, which is treated the same as an empty
		// password.
		String password = passwordChars == null ? null : new String(passwordChars);
		if (password == null || password.length() == 0) {
			System.out.println("no password entered...quitting...");
			scanner.close(); 
			return;
		}
		//format sample 20210401
		System.out.println("Enter start date 'YYYYMMDD':");
		String startDateString = scanner.nextLine();		
		System.out.println("Enter end date 'YYYYMMDD':");
		String endDateString = scanner.nextLine();
			
		System.out.println("");		
		// Closing the scanner also closes System.in, so every console read must come before this
		// line.
		scanner.close();
				
		DateTimeFormatter timeStampPattern = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		// The timestamp gives each run its own file, e.g. fees-fines-totals20210401093000.csv.
		String time = timeStampPattern.format(LocalDateTime.now());
		FileWriter writer = new FileWriter("fees-fines-totals" + time + ".csv");		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
		Date apiInputStartDate = dateFormatter.parse(startDateString);	
		Date apiInputEndDate = dateFormatter.parse(endDateString);
		
		Map<String, JSONObject> patronMap = new HashMap<String, JSONObject>();

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("username", userName);
		jsonObject.put("password", password);
		jsonObject.put("tenant", tenant);
		// The returned token authenticates every later request.
		String token = callApiAuth(endpoint + "/authn/login",jsonObject,tenant);
		System.out.println("fee fine report started....");
		//get patron group map
		String groupQuery = endpoint + "/groups?limit=2000";
		String groupResponse = callApiGet(groupQuery, token, tenant);
		JSONObject groupObjects = new JSONObject(groupResponse);		
		JSONArray groupArray = groupObjects.getJSONArray("usergroups");
		Iterator groupIterator = groupArray.iterator();
		Map<String, String> groupMap = new HashMap<String, String>();
		while (groupIterator.hasNext()) {
			JSONObject group =  (JSONObject) groupIterator.next();
			groupMap.put(group.getString("id"), group.getString("group"));
		}
		
		int offset = 0;
		int limit = 50;
		boolean retrieveMore = true;

		SimpleDateFormat apiInputFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH );
		// The currency symbol follows the default locale, e.g. 12.5 prints as "$12.50" under a US
		// locale. Grouping is off, so that 1000 prints as "$1000.00" and adds no comma to the row.
		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		formatter.setGroupingUsed(false);
		// get open accounts from users query		
		while (retrieveMore) {
			// %3E%3D and %3C%3D are URL-encoded ">=" and "<=", and "+" encodes a space. Both dates
			// are sent as yyyy-MM-dd, e.g. 20210401 becomes 2021-04-01; the end date is followed by its
			// last moment, so that fines created during that day are included.
			String q = "query=(status.name='Open'+and+metadata.createdDate%3E%3D'" + apiInputFormatter.format(apiInputStartDate) + "'+and+metadata.createdDate%3C%3D'" + apiInputFormatter.format(apiInputEndDate) + "T23:59:59.999Z')&limit=" + limit + "&offset=" + offset;
			String userAccountsQuery = endpoint + "/accounts?" + q;
			System.out.println(userAccountsQuery);
			String userAccountResponse = callApiGet(userAccountsQuery, token, tenant);
			JSONObject userAccounts = new JSONObject(userAccountResponse);
			JSONArray accountsArray = userAccounts.getJSONArray("accounts");
			// Paging stops only when a page returns no accounts, so every run ends with one extra
			// empty request.
			if (accountsArray.length() == 0) {
				retrieveMore = false;
			}
			Iterator i = accountsArray.iterator();
			while (i.hasNext()) {
				JSONObject account = (JSONObject) i.next();
				String userUuid = account.getString("userId");
				// Each patron record is fetched only once; later accounts for the same user are
				// appended to the cached object's added "accounts" array.
				if (patronMap.containsKey(userUuid)) {
					//add account to known patron
					patronMap.get(userUuid).getJSONArray("accounts").put(account);
				} else {
					//add new patron to map
					String patronQuery = endpoint + "/users/" + userUuid;
					String patronResponse = callApiGet(patronQuery, token, tenant);
					JSONObject patronObject = new JSONObject(patronResponse);
					JSONArray accounts = new JSONArray();
					accounts.put(account);
					patronObject.put("accounts", accounts);
					patronMap.put(userUuid, patronObject);					
				}
			}		
		offset += limit;
		}
		
		Iterator<JSONObject> patronIterator = patronMap.values().iterator();
		while (patronIterator.hasNext()) {
			// BigDecimal keeps the sum of amounts exact, with no binary floating-point rounding.
			BigDecimal total = new BigDecimal("0");
			JSONObject patron = patronIterator.next();
			Iterator finesIterator = patron.getJSONArray("accounts").iterator();
			while (finesIterator.hasNext()) {
				JSONObject patronFine = (JSONObject) finesIterator.next();
				BigDecimal remaining = patronFine.getBigDecimal("remaining");
				String fineDateString = patronFine.getJSONObject("metadata").getString("createdDate");
				total = total.add(remaining);
				System.out.println("Including fine dated: " + fineDateString);
			}
			
			// add line to csv only if remaining fees & fines total is non-zero
			
			if (total.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			String email = patron.getJSONObject("personal").getString("email");
			String lastName = patron.getJSONObject("personal").getString("lastName");
			String firstName = patron.getJSONObject("personal").getString("firstName");
			String patronGroup = patron.getString("patronGroup");
			// A patron group id not among the loaded groups prints as "null" in the group column.
			String outputString = email + "," + lastName + "," + firstName + "," + groupMap.get(patronGroup) + "," + formatter.format(total);
			System.out.println(outputString);
			writer.write(outputString);
			// Rows end with CRLF.
			writer.write("\r\n");  
									
			} 
					
		writer.close();
		System.out.println("fee fine report completed....");
		
	}

	/**
	 * Call API get.
	 *
	 * @param url the url
	 * @param token the token
	 * @param tenant the tenant
	 * @return the string
	 * @throws Exception the exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws InterruptedException the interrupted exception
	 */
	public static String callApiGet(String url, String token, String tenant) throws Exception, IOException, InterruptedException{
		
		CloseableHttpClient client = HttpClients.custom().build();
		
		HttpUriRequest request = RequestBuilder.get()
			    .setUri(url)
			    .setHeader("x-okapi-tenant", tenant)
			    .setHeader("x-okapi-token", token)
			    .setHeader("Accept", "application/json")                
			    .setHeader("content-type", "application/json")              
			    .build();
		
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();	
		String responseString = EntityUtils.toString(entity, "UTF-8");
		int responseCode = response.getStatusLine().getStatusCode();
		client.close();
		// The body is read before the status check so an error response's text becomes the
		// exception message.
		if (responseCode > 399) {
			throw new Exception(responseString);
		}
		return responseString;
	}
	
	/**
	 * Call API auth.
	 *
	 * @param url the url
	 * @param body the body
	 * @param tenant the tenant
	 * @return the string
	 * @throws Exception the exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws InterruptedException the interrupted exception
	 */
	public static String callApiAuth(String url, JSONObject body, String tenant) throws Exception, IOException, InterruptedException{
		
		CloseableHttpClient client = HttpClients.custom().build();	
		
		HttpUriRequest request = RequestBuilder.post()
			    .setUri(url)
			    .setEntity(new StringEntity(body.toString()))               
			    .setHeader("x-okapi-tenant", tenant)
			    .setHeader("Accept", "application/json")                
			    .setVersion(HttpVersion.HTTP_1_1)		
				.setHeader("content-type", "application/json")            
			    .build();
		
		CloseableHttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		String responseString = EntityUtils.toString(entity, "UTF-8");	
		int responseCode = response.getStatusLine().getStatusCode();
		client.close();
		if (responseCode > 399) {
			throw new Exception("**UNABLE TO AUTHENTICATE: " + responseString);
		}
		// The token is taken from the response header, not the body.
		String token = response.getFirstHeader("x-okapi-token").getValue();
		return token;
	}

}
