/*
 * Geocodes address rows through the Google Geocoding API and turns each answer into an SQL UPDATE
 * statement for that row. validateAllAddresses cuts the input into batches of POOL_SIZE rows and
 * hands each batch to validateAddressesUsingGoogleApi. That method submits one
 * GoogleAddressValidationAPIRequest per row to its own fixed thread pool and keeps the non-empty
 * results. Every request reads all of its column and table names, and the API key, from the same
 * metaData object. Each result holds the address under "Address" and its UPDATE text under
 * "WRQRY", and the full list is returned under "ROWSET".
 */
package com.tordetro.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Deprecated
public class AddressValidationApi
{
	private static final CustomLogger logger = CustomLogger.getLogger(AddressValidationApi.class);
	/**
	 * Serves both as the batch size in validateAllAddresses and as the thread count of each pool,
	 * so a batch never has more rows than there are threads.
	 */
	private static final Integer POOL_SIZE=48;
	/**
	 * Raised when a request starts and lowered in its finally block, so it counts the requests
	 * still running.
	 */
	private static Integer CURRENT_CONCURRENT_THREADS=0;
	private static Integer MAX_CONCURRENT_THREADS=48;
	
	public AddressValidationApi()
	{

	}
	
	public static void main(String[] args)
	{
	}

	/**
	 * Trace with 100 rows: at i=48 rows 0..47 are validated and the next batch starts with row 48,
	 * at i=96 rows 48..95 follow, and at i=99, the last row, rows 96..99 go. An empty input sends
	 * no request and returns an empty ROWSET.
	 */
	public JSONObject validateAllAddresses(JSONArray addresses, JSONObject metaData)
	{
		JSONArray validatedAddresses=new JSONArray();
		JSONArray adressesToBeValidated=new JSONArray();
		JSONObject updateQueries=new JSONObject();
		try
		{
			Long start=System.currentTimeMillis();
			logger.debug("Validating Addresses using Google API");
			for (int i = 0; i < addresses.size(); i++)
			{
				// validate in batches of POOL_SIZE, pausing between batches
				if(i!=0 && i% POOL_SIZE ==0)
				{
					validatedAddresses.addAll(validateAddressesUsingGoogleApi(adressesToBeValidated,metaData));
					// Sleeps two seconds between batches, which spaces out the requests sent to
					// the API.
					Thread.sleep(2000);
					adressesToBeValidated= new JSONArray();
					adressesToBeValidated.add(addresses.get(i));
				}
				else
				{
					adressesToBeValidated.add(addresses.get(i));
				}
				// Runs after the add above, so the final, possibly partial, batch is still sent. A
				// single row is sent here at i=0.
				if(i==addresses.size()-1)
				{
					validatedAddresses.addAll(validateAddressesUsingGoogleApi(adressesToBeValidated,metaData));
				}
			}
			Long end=System.currentTimeMillis();
			logger.debug("Address Validation Completed in "+(end-start)/1000+"sec "+(end-start)/60000+" min");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error(e.getMessage());
			// If a failure occurs, the rows validated before it are still returned. An interrupted
			// sleep also restores the thread's interrupt flag.
			if(e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
		}
		updateQueries.put("ROWSET", validatedAddresses);
		StringBuilder validatedAddressesAsJSONArray=new StringBuilder();
		
		return updateQueries;
	}
	
	
	public  JSONArray validateAddressesUsingGoogleApi(JSONArray addresses, JSONObject metaData)
	{
		JSONObject updateQueries=new JSONObject();
		JSONArray validatedAdresses = new JSONArray();
		// Each call builds a new pool, and it is shut down only after every future has been read.
		ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);
		try
		{
			Set<Future<JSONObject>> validatedAddresses = new HashSet<>();
			int count=0;
			for (int i = 0; i < addresses.size(); i++)
			{
				JSONObject adressJson=(JSONObject)(addresses.get(i));
				// metaData names the columns: "infulladdress" is the row key holding the address
				// text and "id" is the key holding the row identifier.
				String adressColName = String.valueOf(metaData.get("infulladdress"));
				String idColumnValue= String.valueOf(metaData.get("id"));
				Callable<JSONObject> validationRequest=(Callable<JSONObject>)new GoogleAddressValidationAPIRequest(String.valueOf(adressJson.get(adressColName)),String.valueOf(adressJson.get(idColumnValue)),metaData);
				Future<JSONObject> future = pool.submit(validationRequest);
				validatedAddresses.add(future);
				count++;
			}
			// The futures are held in a HashSet, so the results do not keep the input order. Each
			// get() blocks until that request has finished.
			for (Future<JSONObject> vlidationRequestResult : validatedAddresses)
			{
				// Drops null or empty results, such as the empty object a failed request returns.
				if(vlidationRequestResult.get()!=null && !vlidationRequestResult.get().isEmpty())
				{
					validatedAdresses.add(vlidationRequestResult.get());
				}
			}
			updateQueries.put("ROWSET",validatedAdresses);
			pool.shutdown();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("Exception: ",e);
		}
		return validatedAdresses;
	}
	
	public class GoogleAddressValidationAPIRequest implements Callable
	{
		private String address;
		private JSONParser parser;
		private JSONObject response;
		private String colVal;
		private JSONObject metaData;
		
		public GoogleAddressValidationAPIRequest(String addressValue,String identifierValue, JSONObject metaData)
		{
			this.address=addressValue;
			this.colVal=identifierValue;
			this.parser=new JSONParser();
			this.response = new JSONObject();
			this.metaData=metaData!=null?metaData:new JSONObject();
		}
		
		/**
		 * Builds "UPDATE <tablename> SET col = 'val' , ... WHERE <id column> = <id value>". For
		 * example, with outcity CITY, a locality of Springfield, outrawstatus STATUS and status
		 * OK, it gives "UPDATE ADDR SET CITY = 'Springfield' ,STATUS = 'OK' WHERE ID = 7".
		 */
		public JSONObject call()
		{
			CURRENT_CONCURRENT_THREADS=CURRENT_CONCURRENT_THREADS+1;
			String responseString = null;
			StringBuilder query=new StringBuilder();
			query.append("UPDATE ").append(this.metaData.get("tablename")).append(" SET ");
			try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
				HttpGet httpGet = new HttpGet("https://maps.googleapis.com/maps/api/geocode/json");
				URIBuilder uriBuilder = new URIBuilder(httpGet.getUri());
				uriBuilder.addParameter("address", address);
				uriBuilder.addParameter("key", String.valueOf(this.metaData.get("inapikey")));
				httpGet.setUri(uriBuilder.build());
				try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
					responseString=EntityUtils.toString(response.getEntity());
					JSONParser parser=new JSONParser();
					JSONObject jsonResponse= (JSONObject)parser.parse(responseString);
					JSONArray results=(JSONArray)jsonResponse.get("results");
					String status=(String)jsonResponse.get("status");
					// A quota error is only logged. Its status is still written to the raw status
					// column below.
					if("OVER_QUERY_LIMIT".equals(status)) {
						logger.error(jsonResponse.toJSONString());
					}
					if (results!=null && !results.isEmpty())
					{
						// Only the first, best result is used, and only the first type of the
						// result and of each component decides where a value goes.
						JSONObject obj=(JSONObject)results.get(0);
						JSONArray addressComponents=(JSONArray)obj.get("address_components");
						JSONArray types=(JSONArray)obj.get("types");
						if(types!=null && !types.isEmpty())
						{
							appendQuery(query,metaData.get("outaddrtype"),types.get(0));
						}
						for (Object component : addressComponents)
						{
							JSONObject comp=(JSONObject)component;
							JSONArray resultTypes=(JSONArray)comp.get("types");
							if(resultTypes!=null && !resultTypes.isEmpty())
							{
								String compType=(String)resultTypes.get(0);
								appendComponentToQuery(query, compType, comp);
							}
						}
						if(obj.get("partial_match")!=null)
						{
							// Sets the partial match column to 1 when the API marks the match as
							// partial. Otherwise the column is left out of the statement.
							appendQuery(query,metaData.get("outpartialmatch"),1);
						}
						appendQuery(query,metaData.get("outfulladdress"),obj.get("formatted_address"));
					}
					if(status!=null)
					{
						appendQuery(query, metaData.get("outrawstatus"), status);
					}
					// Every assignment ends in " ,", so the last comma is cut before WHERE is
					// added.
					if(query.charAt(query.length()-1)==',')
					{
						query.setLength(query.length()-1);
					}
					query.append(" WHERE ").append(this.metaData.get("id")).append(" = ").append(this.colVal);
					if(StringUtils.isNotNullOrEmpty(query.toString()))
					{
						this.response.put("Address", address);
						this.response.put("WRQRY", query.toString());
					}
				}
			}
			catch (Exception e)
			{
				logger.error("Errored address: "+address,e);
				// Replaces any partly filled response with an empty object, so
				// validateAddressesUsingGoogleApi drops this row.
				this.response=new JSONObject();
			}
			finally {
				CURRENT_CONCURRENT_THREADS=CURRENT_CONCURRENT_THREADS-1;
			}
			return response;
		}
		private void appendQuery(StringBuilder query,Object key, Object value)
		{
			// Skips the assignment when metaData has no output column for it or the response has
			// no value.
			if(key!=null && value!=null)
			{
				// each column is set only once
				if(!query.toString().contains(key+" = '"))
				{
					query.append(key).append(" = '").append(parseString(String.valueOf(value))).append("' ,");
				}
			}
		}
		/**
		 * Maps each Google component type to the output column named in metaData and always writes
		 * the component's short_name. Any other type is ignored.
		 */
		private void appendComponentToQuery(StringBuilder query,String compType, JSONObject comp)
		{
			if("street_number".equals(compType))
			{
				appendQuery(query,metaData.get("outstnum"),comp.get("short_name"));
			}
			else if("route".equals(compType))
			{
				appendQuery(query,metaData.get("outstname"),comp.get("short_name"));
			}
			else if("locality".equals(compType))
			{
				appendQuery(query,metaData.get("outcity"),comp.get("short_name"));
			}
			else if("administrative_area_level_1".equals(compType))
			{
				appendQuery(query,metaData.get("outstate"),comp.get("short_name"));
			}
			else if("country".equals(compType))
			{
				appendQuery(query,metaData.get("outcountry"),comp.get("short_name"));
			}
			else if("postal_code".equals(compType))
			{
				appendQuery(query,metaData.get("outzip"),comp.get("short_name"));
			}
			else if("postal_code_suffix".equals(compType))
			{
				appendQuery(query,metaData.get("outzipsuffix"),comp.get("short_name"));
			}
			else if("premise".equals(compType))
			{
				appendQuery(query,metaData.get("outpremise"),comp.get("short_name"));
			}
			else if("subpremise".equals(compType))
			{
				appendQuery(query,metaData.get("outsubpremise"),comp.get("short_name"));
			}
		}
		/**
		 * Turns single quotes into "|" so that a value cannot close its SQL string early. For
		 * example, O'Hare becomes O|Hare.
		 */
		public String parseString(String val) {return val != null ? val.replace("'", "|") : "";}
	}
	
	
}
