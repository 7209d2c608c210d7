/*
 * Sends every request of the taxi app on a background thread: commands to a gateway server over
 * HTTPS, plus plain HTTP calls to the Google Directions and Street View services. Results come
 * back on the main thread through the callback interfaces. Each public operation reads the stored
 * session id from the Database and passes a command with key/value pairs to asyncGatewayPOST. Its
 * response handler runs tryParseResponse and updateServiceTimestampWithResponse, then saves data
 * locally or hands it to the caller. The gateway URL, pinned SSL context and hostname verifier are
 * static and shared, and only downloadConfiguration fills them in. A gateway failure while online
 * refreshes that configuration and sends the request once more, and each successful configuration
 * also starts a refresh of the splash images.
 */
package com.teldedex.taxinapoli.classes.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.teldedex.taxinapoli.MainActivity;
import com.teldedex.taxinapoli.classes.SSU;
import com.teldedex.taxinapoli.classes.config.ConfigBase;
import com.teldedex.taxinapoli.classes.database.Database;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network extends ConfigBase
{
	/**
	 * Guards downloadConfiguration against a second concurrent run; a call made while this is true
	 * gets its timeout callback at once instead of starting another download.
	 */
	private static boolean isSyncingConfig = false;
	/**
	 * Set when a configuration attempt finishes, whether it succeeded or gave up;
	 * authenticateWithCachedUser reads it so that a user-less start downloads the configuration
	 * only once, and forceFirstSync clears it.
	 */
	private static boolean firstSyncDone = false;
	/**
	 * When true, the next media update skips reading the cached checksum files, so its request
	 * carries empty crc32 values; updateMediaUsingConfigHost resets it after one use.
	 */
	private static boolean mediaSyncOverride = false;
	/**
	 * Seconds since the epoch, first taken from the device clock when the class loads and later
	 * replaced by any timestamp a gateway reply carries.
	 */
	private static long serviceTimestamp = Math.abs(new Date().getTime() / 1000);
	/**
	 * Server seconds minus device seconds at the last reply that carried a timestamp, so adding it
	 * to the device clock estimates the server clock.
	 */
	private static long serviceTimestampOffset = 0;

	/**
	 * Created lazily by service(); every caller shares this one instance and its static state.
	 */
	private static Network singleton;
	private static Database databaseReference;
	/**
	 * Context from the first service() call; used for shared preferences and the cache directory
	 * by the worker threads.
	 */
	private static Context singletonContext;
	private static ConnectivityManager connectivityManager;
	/**
	 * Gateway endpoint, its TLS context and its hostname verifier. All three stay null until a
	 * configuration download succeeds, and they are cleared again at the start of every download
	 * and by forceFirstSync.
	 */
	private static String taxiSSLHost;
	private static SSLContext taxiSSLContext;
	private static HostnameVerifier taxiSSLHostnameVerifier;
	/**
	 * Latest splash bitmaps from the media update; each stays null until its image has been
	 * decoded at least once.
	 */
	private static Bitmap splashScreen;
	private static Bitmap splashScreen_960;
	/**
	 * Push token remembered by synchronizeGCMToken so that requestLogout can send it; null until
	 * that method has run.
	 */
	private static String lastKnownGCMToken;
	/**
	 * Extra menu entries taken from the "menu" array of the last successful configuration; starts
	 * empty, so the count is 0 before any download.
	 */
	private static JSONArray menuAdditions = new JSONArray();

	/**
	 * Listener for splash images; set through setSplashScreenAvailableHandler and called from
	 * updateMediaUsingConfigHost on the main thread.
	 */
	private static SplashScreenAvailableHandler splashScreenAvailableHandler;

	/**
	 * Number of full passes over the configuration host list that downloadConfiguration makes
	 * before it gives up and runs its timeout callback.
	 */
	private final static int retryCount = 5;
	/**
	 * Passes made so far in the current download cycle; reset to 0 when a pass succeeds or when
	 * the cycle gives up.
	 */
	private int retryIndex = 0;

	/**
	 * Receives both splash bitmaps at once; either argument may be null if that image has not been
	 * decoded or failed to decode.
	 */
	public interface SplashScreenAvailableHandler
	{
		public abstract void onComplete(Bitmap splashScreen_320, Bitmap splashScreen_960);
	}

	/**
	 * onError receives the transport exception from the request thread, while onComplete(false)
	 * means the server answered but the login was not accepted.
	 */
	public interface AuthenticationHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean loginSuccess);
	}

	public interface SynchronizationHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean syncSuccess);
	}

	/**
	 * The int array always has one element: the server's history id for the new record, or 0 when
	 * none was returned.
	 */
	public interface RequestSynchronizationHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean syncSuccess, int[] int_richiestastoricoid);
	}

	public interface MessageSynchronizationHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean syncSuccess, String message);
	}

	/**
	 * Coordinates that are missing from the reply arrive as -180.0.
	 */
	public interface GPSSynchronizationHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean syncSuccess, double latitude, double longitude);
	}

	public interface ActionSheetHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean syncSuccess, JSONArray data);
	}

	/**
	 * Reports the balance value read from the reply.
	 */
	public interface BalanceSynchronizationHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean syncSuccess, double balance);
	}

	/**
	 * The list holds the decoded route points; it is empty when the reply could not be read.
	 */
	public interface GoogleDirectionsHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean syncSuccess, List<LatLng> polilyne);
	}

	public interface GoogleStreetViewHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean syncSuccess, Bitmap streetview);
	}

	/**
	 * coverageMeters is 0 when the reply has no coverage value.
	 */
	public interface AddressCoverageVerificationHandler
	{
		public abstract void onError(Exception exception);
		public abstract void onComplete(boolean success, int coverageMeters, String region);
	}

	/**
	 * Internal callback between the transport methods and the public operations. On success the
	 * object is the response String, or a byte[] for raw unmanaged requests; on failure it is the
	 * Exception. It is always invoked on the main looper.
	 */
	private interface GenericResponseHandler
	{
		public abstract void onComplete(boolean success, Object object);
	}

	/**
	 * Lazy singleton accessor: only the first caller's context is stored and used to build the
	 * instance, and later context arguments are ignored.
	 */
	public static Network service(Context context)
	{
		if (Network.singleton == null)
		{
			singletonContext = context;
			Network.singleton = new Network(context);
		}

		return Network.singleton;
	}

	/**
	 * Passed to onError when no session id is stored for the active user; no request is sent in
	 * that case.
	 */
	public class AuthenticationInvalidException extends Exception
	{
		public AuthenticationInvalidException() { super(String.format("%s is null or empty.", "PHPSESSID")); }
	}

	/**
	 * Caches the connectivity service for isOnline and the shared Database used by every response
	 * handler.
	 */
	private Network(Context context)
	{
		Network.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network.databaseReference = Database.storage(context);
	}

	/**
	 * Sends the "login" command; a reply counts as a login only if its status is OK and its
	 * payload carries a non-empty PHPSESSID, and only then are the credentials and session saved
	 * as the active user.
	 */
	public void authenticateWithLoginAndPassword(final String login, final String password, final AuthenticationHandler handler)
	{
		asyncGatewayPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				if (success)
				{
					JSONObject result = tryParseResponse((String)object);

					updateServiceTimestampWithResponse(result);

					// The status is read from the first response key and the payload object from
					// the second; tryParseResponse has already replaced any reply lacking these
					// keys with an empty object.
					success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));
					String PHPSESSID = SSU.ifsetString(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "PHPSESSID");
					// An OK status alone is not enough: without a session id later calls would
					// have nothing to send, so an empty id turns the result into a failure.
					success &= PHPSESSID.length() > 0;

					if (success)
					{
						databaseReference.saveUser(login, password, PHPSESSID);
					}

					handler.onComplete(success);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}

		}, "login", "user", login, "pass", password);
	}

	/**
	 * Tries three things in order: resume the stored session, then a fresh login with stored
	 * credentials, then, for a first start with no user, a configuration download. Each path ends
	 * in the same handler.
	 */
	public void authenticateWithCachedUser(final AuthenticationHandler handler)
	{
		HashMap<String, String> users = databaseReference.userByActiveSession();
		final String login = users.get("var_utentelogin");
		final String password = users.get("var_utentepassword");
		final String PHPSESSID = users.get("var_utentesessioneid");

		// A stored session id is checked with the server first, so a still-valid session avoids
		// sending the password again.
		if (PHPSESSID != null)
		{
			asyncGatewayPOST(new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						// On an OK reply only the login timestamp is updated; the session id stays
						// as stored.
						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						if (success)
						{
							databaseReference.saveUserLoginTimestamp(PHPSESSID);
							handler.onComplete(true);
						}
						else if (login != null && password != null)
						{
							authenticateWithLoginAndPassword(login, password, handler);
						}
					}
					else
					{
						handler.onError((Exception)object);
					}
				}

			}, "session", "PHPSESSID", PHPSESSID);
		}
		else if (login != null && password != null)
		{
			authenticateWithLoginAndPassword(login, password, handler);
		}
		else if (isOnline() && !Network.firstSyncDone)
		{
			downloadConfiguration(new Runnable() {
				@Override
				public void run() {
					handler.onComplete(false);
				}
			}, new Runnable() {
				@Override
				public void run() {
					handler.onComplete(false);
				}
			});
		}
		else
		{
			handler.onComplete(false);
		}
	}

	/**
	 * Ends the server session without a callback: the result is only logged, and nothing in the
	 * local database changes here.
	 */
	public void requestLogout()
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			asyncGatewayPOST(new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						System.out.printf("Network -> requestLogout: %s.\n", success ? "OK" : "FAILED");
					}
					else
					{
						System.out.printf("Network -> requestLogout failed: %s.\n", object);
					}
				}

			}, "logout", "PHPSESSID", PHPSESSID, "gcmtoken", lastKnownGCMToken);
		}
		else
		{
			System.out.printf("Network -> requestLogout not executed: PHPSESSID == null.\n");
		}
	}

	/**
	 * Downloads option groups with the options mask. The result succeeds only with an OK status
	 * and a non-empty Ret_ListGroupsOptionsAll array; an empty list saves nothing and reports
	 * false.
	 */
	public void synchronizeOptions(final SynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			asyncGatewayPOST(new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "Ret_ListGroupsOptionsAll");
						success &= data.length() > 0;

						if (success)
						{
							databaseReference.saveOptionsAndGroups(data);
						}

						System.out.printf("Network -> synchronizeOptions: %d records\n", data.length());

						handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}

			}, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskOptionsData);
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Downloads agreed pricings for users who have a fixed-point id. Users without one get success
	 * immediately and no request is sent.
	 */
	public void synchronizePricings(final SynchronizationHandler handler)
	{
		HashMap<String, String> users = databaseReference.userByActiveSession();
		String PHPSESSID = users.get("var_utentesessioneid");
		final String login = users.get("var_utentelogin");

		if (PHPSESSID != null)
		{
			int punto_fisso = 0;
			// A missing or non-numeric stored value throws inside parseInt and leaves punto_fisso
			// at 0, which is treated as having no fixed point.
			try { punto_fisso = Integer.parseInt(users.get("int_utentepuntofissoid")); } catch (Exception e) { }

			if (punto_fisso > 0)
			{
				asyncGatewayPOST(new GenericResponseHandler()
				{
					@Override
					public void onComplete(boolean success, Object object)
					{
						if (success)
						{
							JSONObject result = tryParseResponse((String)object);

							updateServiceTimestampWithResponse(result);

							success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

							JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "Ret_ListConcordate");
							success &= data.length() > 0;

							if (success)
							{
								databaseReference.savePricings(login, data);
							}

							System.out.printf("Network -> synchronizePricing: %d records\n", data.length());

							handler.onComplete(success);
						}
						else
						{
							handler.onError((Exception)object);
						}
					}

				}, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskPricingData);
			}
			else
			{
				handler.onComplete(true);
			}
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Fetches the user profile and, when upsync is true, first sends the locally stored user row.
	 * In both cases the profile in the reply is saved locally.
	 */
	public void synchronizeProfile(boolean upsync, final SynchronizationHandler handler)
	{
		HashMap<String, String> users = databaseReference.userByActiveSession();
		final String login = users.get("var_utentelogin");
		String PHPSESSID = users.get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONObject data = SSU.ifsetJSONObject(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "taxi_utenti");
						int int_utenteconfermaemail = SSU.ifsetInteger(data, "int_utenteconfermaemail");
						int int_utenteconfermacellulare = SSU.ifsetInteger(data, "int_utenteconfermacellulare");
						// Confirmation flags arrive as integers; only exactly 1 counts as
						// confirmed, so 0, 2 or a missing value all become false.
						boolean int_utenteconfermaemail_boolean = int_utenteconfermaemail == 1;
						boolean int_utenteconfermacellulare_boolean = int_utenteconfermacellulare == 1;
						String var_utentenome = SSU.ifsetString(data, "var_utentenome");
						String var_utentecognome = SSU.ifsetString(data, "var_utentecognome");
						String var_utenterecapitoemail = SSU.ifsetString(data, "var_utenterecapitoemail");
						String var_utenterecapitocellulareprefisso = SSU.ifsetString(data, "var_utenterecapitocellulareprefisso");
						String var_utenterecapitocellulare = SSU.ifsetString(data, "var_utenterecapitocellulare");
						int int_utentepuntofissoid = SSU.ifsetInteger(data, "int_utentepuntofissoid");
						// Integer.MAX_VALUE from ifsetInteger is handled as an absent id and
						// stored as 0; other values are clamped at 0, so -3 becomes 0 and 42 stays
						// 42. The convention id below follows the same rule.
						if (int_utentepuntofissoid != Integer.MAX_VALUE)
							int_utentepuntofissoid = Math.max(int_utentepuntofissoid, 0);
						else
							int_utentepuntofissoid = 0;
						String var_utenteragionesociale = SSU.ifsetString(data, "var_utenteragionesociale");
						int int_utenteconvenzioneid = SSU.ifsetInteger(data, "int_utenteconvenzioneid");
						if (int_utenteconvenzioneid != Integer.MAX_VALUE)
							int_utenteconvenzioneid = Math.max(int_utenteconvenzioneid, 0);
						else
							int_utenteconvenzioneid = 0;
						String var_utenteconvenzionetipo = SSU.ifsetString(data, "var_utenteconvenzionetipo");
						// An empty taxi_utenti object makes the sync fail even with an OK status,
						// so a blank profile never overwrites the saved one.
						success &= data.length() > 0;

						if (success)
						{
							databaseReference.saveUserProfile(login, var_utentenome, var_utentecognome, var_utenterecapitoemail, var_utenterecapitocellulareprefisso, var_utenterecapitocellulare, int_utenteconfermaemail_boolean, int_utenteconfermacellulare_boolean, int_utentepuntofissoid, var_utenteragionesociale, int_utenteconvenzioneid, var_utenteconvenzionetipo);
						}

						System.out.printf("Network -> synchronizeProfile has data: %s\n", data.length() > 0);

						handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			if (upsync)
			{
				// The confirmation flags, session id and password are removed from the map before
				// it is serialised, so the upload carries only profile fields.
				users.remove("int_utenteconfermaemail");
				users.remove("int_utenteconfermacellulare");
				users.remove("var_utentesessioneid");
				users.remove("var_utentepassword");

				asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskProfileData, "taxi_utenti", new JSONObject(users));
			}
			else
			{
				asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskProfileData);
			}
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Sends the push token as a one-field profile upload under the profile mask.
	 */
	public void synchronizeGCMToken(final String token, final SynchronizationHandler handler)
	{
		// Stored before the session check, so the token is remembered for requestLogout even when
		// no user is logged in.
		lastKnownGCMToken = token;

		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						System.out.printf("Network -> synchronizeGCMToken: %s.\n", success ? "success" : "failed");

						handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			HashMap<String, String> users = new HashMap<String, String>();
			users.put("var_gcmtoken", token);
			asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskProfileData, "taxi_utenti", new JSONObject(users));
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Downloads request history. An id of 0 replaces the whole local history, while a positive id
	 * fetches a single record and merges it into what is stored.
	 */
	public void synchronizeHistory(final int int_richiestastoricoid, final SynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "taxi_richiestestorico");

						if (success)
						{
							// Only a full download with id exactly 0 purges first; a single-record
							// refresh must keep the other rows.
							if (int_richiestastoricoid == 0)
								databaseReference.purgeRequestHistory();

							databaseReference.saveHistory(data);
						}

						System.out.printf("Network -> synchronizeHistory: %d records\n", data.length());

						handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			// Ids of 0 or below send no int_richiestaid, so the server receives the full-history
			// query; only exactly 0 also purges before saving.
			if (int_richiestastoricoid > 0)
			{
				asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskHistoryData, "int_richiestaid", int_richiestastoricoid);
			}
			else
			{
				asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskHistoryData);
			}
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * With upsync true, uploads the locally stored address history and ignores any addresses in
	 * the reply; otherwise replaces the local history with the server's list.
	 */
	public void synchronizeAddressHistory(boolean upsync, final SynchronizationHandler handler)
	{
		HashMap<String, String> users = databaseReference.userByActiveSession();
		final String login = users.get("var_utentelogin");
		String PHPSESSID = users.get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "taxi_indirizzi");

						// The local table is purged and refilled only on a download; after an
						// upload the local rows are already the source of the data.
						if (success && !upsync)
						{
							databaseReference.purgeAddressHistory();
							databaseReference.saveAddressHistory(data);
						}

						System.out.printf("Network -> synchronizeAddressHistory: %d records\n", data.length());

						handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			if (upsync)
			{
				asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskAddressData, "taxi_indirizzi", new JSONArray(databaseReference.addressHistory(login)));
			}
			else
			{
				asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskAddressData);
			}
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Same scheme as synchronizeHistory, applied to payment history: an id of 0 purges and reloads
	 * everything, a positive id fetches one record.
	 */
	public void synchronizePaymentHistory(final int int_pagamentostoricoid, final SynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "taxi_pagamentistorico");

						if (success)
						{
							if (int_pagamentostoricoid == 0)
								databaseReference.purgePaymentHistory();

							databaseReference.savePaymentHistory(data);
						}

						System.out.printf("Network -> synchronizePaymentHistory: %d records\n", data.length());

						handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			if (int_pagamentostoricoid > 0)
			{
				asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskPaymentData, "int_pagamentoid", int_pagamentostoricoid);
			}
			else
			{
				asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskPaymentData);
			}
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Copies the fields of an Android Address into a JSON object and asks the gateway whether that
	 * place is covered. No session is needed, so this also works before login.
	 */
	public void checkAddressCoverage(Address address, final AddressCoverageVerificationHandler handler)
	{
		HashMap<String, Object> _address = new HashMap<String, Object>();
		_address.put("adminArea", address.getAdminArea());
		_address.put("countryCode", address.getCountryCode());
		_address.put("countryName", address.getCountryName());
		_address.put("featureName", address.getFeatureName());
		_address.put("locality", address.getLocality());
		_address.put("phone", address.getPhone());
		_address.put("postalCode", address.getPostalCode());
		_address.put("premises", address.getPremises());
		_address.put("subAdminArea", address.getSubAdminArea());
		_address.put("subLocality", address.getSubLocality());
		_address.put("subThoroughfare", address.getSubThoroughfare());
		_address.put("Thoroughfare", address.getThoroughfare());
		_address.put("url", address.getUrl());
		_address.put("addressLines", new ArrayList<String>()
			{{
				// Address line indexes run from 0 to getMaxAddressLineIndex inclusive; an address
				// with no lines reports -1, so the loop adds nothing and an empty list is sent.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
				{
					add(address.getAddressLine(i));
				}
			}}
		);

		// Coordinates go as strings, with "0" standing in when the Address has no latitude or
		// longitude.
		_address.put("latitude", address.hasLatitude() ? String.valueOf(address.getLatitude()) : "0");
		_address.put("longitude", address.hasLongitude() ? String.valueOf(address.getLongitude()) : "0");

		asyncGatewayPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				if (success)
				{
					JSONObject result = tryParseResponse((String)object);

					updateServiceTimestampWithResponse(result);

					success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));
					JSONObject data = SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]);
					int coverage = SSU.ifsetInteger(data, "coverage");
					String region = SSU.ifsetString(data, "zone");

					// Integer.MAX_VALUE is handled as a missing coverage value and reported as 0
					// meters.
					handler.onComplete(success, coverage != Integer.MAX_VALUE ? coverage : 0, region);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}
		}, "coverage", "address", new JSONObject(_address));
	}

	/**
	 * Uploads one locally queued ride request and returns the history id the server assigns to it.
	 */
	public void sendRequest(final int int_richiestaid, final RequestSynchronizationHandler handler)
	{
		HashMap<String, String> users = databaseReference.userByActiveSession();
		final String login = users.get("var_utentelogin");
		String PHPSESSID = users.get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			LinkedList<HashMap<String, String>> array = new LinkedList<HashMap<String, String>>();
			HashMap<String, String> object = databaseReference.pendingRequest(login, int_richiestaid);

			// No pending row for this login and id means there is nothing to send, so the handler
			// is called at once, on the caller's thread, with false and a zero id.
			if (object.size() == 0)
			{
				handler.onComplete(false, new int[1]);
				return;
			}

			array.add(object);

			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					// The pending row is deleted as soon as any reply or transport error arrives,
					// before the result is checked.
					databaseReference.deletePendingRequest(login, int_richiestaid);

					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "taxi_richieste");

						int[] int_richiestastoricoid = new int[1];

						// Exactly one returned record is expected; its id is clamped at 0, and
						// success also requires it to be positive. For example, a reply with one
						// record whose id is 0 reports false.
						success &= data.length() == 1;

						if (success)
						{
							int_richiestastoricoid[0] = SSU.ifsetInteger(SSU.ifsetJSONObject(data, 0), "int_richiestastoricoid");
							int_richiestastoricoid[0] = Math.max(int_richiestastoricoid[0], 0);
						}

						System.out.printf("Network -> sendRequest: %d records\n", data.length());

						handler.onComplete(success && int_richiestastoricoid[0] > 0, int_richiestastoricoid);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskHistoryData, "taxi_richieste", new JSONArray(array));
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Sends the "cancel" command for a request and, on an OK reply, refreshes that record through
	 * synchronizeHistory, whose result is what the handler finally receives.
	 */
	public void discardRequest(final int int_richiestastoricoid, final SynchronizationHandler handler)
	{
		HashMap<String, String> users = databaseReference.userByActiveSession();
		String PHPSESSID = users.get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						// Re-syncing the single record pulls its cancelled state into local
						// history; for id 0 this reloads the whole history instead.
						if (success)
							synchronizeHistory(int_richiestastoricoid, handler);
						else if (handler != null)
							handler.onComplete(false);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			asyncGatewayPOST(responseHandler, "cancel", "PHPSESSID", PHPSESSID, "int_richiestaid", int_richiestastoricoid);
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Submits the phone confirmation PIN; on an OK reply the profile is re-downloaded so the
	 * stored confirmation flags update, and that sync's result goes to the handler.
	 */
	public void sendPhonePIN(final String pin, final SynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			asyncGatewayPOST(new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						if (success)
							synchronizeProfile(false, handler);
						else
							handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}

			}, "pincode", "PHPSESSID", PHPSESSID, "mask", kTaxiPhonePINConfirmationMask, "var_utenteconfermapin", pin);
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Uses the same pincode command with the reset mask and reports only the reply status.
	 */
	public void resetPhonePIN(final SynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			asyncGatewayPOST(new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}

			}, "pincode", "PHPSESSID", PHPSESSID, "mask", kTaxiPhonePINResetMask);
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Asks for password recovery by SMS for a region and mobile number; no session is needed.
	 */
	public void passwordRecoverySMS(String region, String mobile, final SynchronizationHandler handler)
	{
		asyncGatewayPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				if (success)
				{
					JSONObject result = tryParseResponse((String)object);

					updateServiceTimestampWithResponse(result);

					success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

					handler.onComplete(success);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}

		}, "password", "region", region, "mobile", mobile);
	}

	/**
	 * Sends the device locale string, for example "it_IT", so the statement text can be returned
	 * in the matching language.
	 */
	public void fetchPrivacyStatement(final MessageSynchronizationHandler handler)
	{
		asyncGatewayPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				if (success)
				{
					JSONObject result = tryParseResponse((String)object);

					updateServiceTimestampWithResponse(result);

					success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));
					JSONObject data = SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]);
					String privacy = SSU.ifsetString(data, "privacy");

					handler.onComplete(success, privacy);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}

		}, "privacy", "locale", Locale.getDefault().toString());
	}

	/**
	 * Same as fetchPrivacyStatement but reads the "terms" field of the payload.
	 */
	public void fetchTermsAndConditionsStatement(final MessageSynchronizationHandler handler)
	{
		asyncGatewayPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				if (success)
				{
					JSONObject result = tryParseResponse((String)object);

					updateServiceTimestampWithResponse(result);

					success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));
					JSONObject data = SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]);
					String terms = SSU.ifsetString(data, "terms");

					handler.onComplete(success, terms);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}

		}, "terms", "locale", Locale.getDefault().toString());
	}

	/**
	 * Polls the taxi's position for a request; success needs an OK status and a non-empty taxigps
	 * object.
	 */
	public void fetchTaxiGPS(int int_richiestastoricoid, final GPSSynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			asyncGatewayPOST(new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));
						JSONObject data = SSU.ifsetJSONObject(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "taxigps");
						double latitude = SSU.ifsetDouble(data, "dbl_richiestaindirizzolatitudine");
						double longitude = SSU.ifsetDouble(data, "dbl_richiestaindirizzolongitudine");

						// A missing coordinate comes back as Double.MAX_VALUE and is replaced by
						// -180.0, so callers receive a fixed value instead of the lookup's marker.
						if (latitude == Double.MAX_VALUE) latitude = -180.0;
						if (longitude == Double.MAX_VALUE) longitude = -180.0;

						handler.onComplete(success && data.length() > 0, latitude, longitude);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}

			}, "taxigps", "PHPSESSID", PHPSESSID, "int_richiestaid", int_richiestastoricoid);
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Asks the Directions service for a driving route without alternatives between two points and
	 * decodes the first route's overview polyline into map points. It uses asyncUnmanagedPOST, so
	 * there is no pinned certificate and no retry.
	 */
	public void fetchGoogleDirections(double src_latitude, double src_longitude, double dst_latitude, double dst_longitude, final GoogleDirectionsHandler handler)
	{
		String url_string =
				"http://maps.googleapis.com/maps/api/directions/json?"
						+ "origin=" + Double.toString(src_latitude) + "," + Double.toString(src_longitude)
						+ "&destination=" + Double.toString(dst_latitude) + "," + Double.toString(dst_longitude)
						+ "&sensor=false&mode=driving&alternatives=false";

		asyncUnmanagedPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				List<LatLng> polyline = new ArrayList<LatLng>();

				if (success)
				{
					// Any missing key, an empty routes array or a bad polyline lands in the catch
					// and leaves the list empty, which reports false.
					try
					{
						JSONObject jsonData = new JSONObject((String)object);
						JSONArray jsonRoutes = jsonData.getJSONArray("routes");
						JSONObject jsonRoute = jsonRoutes.getJSONObject(0);
						JSONObject overviewPolyline = jsonRoute.getJSONObject("overview_polyline");
						String encodedString = overviewPolyline.getString("points");

						polyline = decodePoly(encodedString);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					if (handler != null)
						handler.onComplete(polyline.size() > 0, polyline);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}

		}, url_string, false);
	}

	/**
	 * Fetches a Street View image of the given pixel size with a 120 degree field of view, reading
	 * the reply as raw bytes.
	 */
	public void fetchGoogleStreetViewImage(double src_latitude, double src_longitude, int width, int height, final GoogleStreetViewHandler handler)
	{
		String url_string =
				"http://maps.googleapis.com/maps/api/streetview?"
						+ "size=" + width + "x" + height
						+ "&location=" + Double.toString(src_latitude) + "," + Double.toString(src_longitude)
						+ "&fov=120&sensor=false";

		asyncUnmanagedPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				Bitmap image = null;

				if (success)
				{
					try
					{
						byte[] bytes = (byte[])object;

						// decodeByteArray returns null for bytes that are not an image, which is
						// then reported as false with a null bitmap.
						image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					if (handler != null)
						handler.onComplete(image != null, image);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}

		}, url_string, true);
	}

	/**
	 * Registers a new account as a normal user and, if the reply carries a session, stores it as
	 * the logged-in user.
	 */
	public void sendSubscription(String var_utentenome, String var_utentecognome, String var_utenterecapitoemail, String var_utenterecapitocellulareprefisso, String var_utenterecapitocellulare, String var_password, final AuthenticationHandler handler)
	{
		HashMap<String, Object> data = new HashMap<String, Object>();

		data.put("var_utentelingua", Locale.getDefault().toString());
		data.put("int_utentegruppoid", kTaxiRegistrationCodeNormalUser);
		data.put("var_utentenome", var_utentenome);
		data.put("var_utentecognome", var_utentecognome);
		data.put("var_utenterecapitoemail", var_utenterecapitoemail);
		data.put("var_utenterecapitocellulareprefisso", var_utenterecapitocellulareprefisso);
		data.put("var_utenterecapitocellulare", var_utenterecapitocellulare);
		data.put("var_utentepassword", var_password);

		asyncGatewayPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				if (success)
				{
					JSONObject result = tryParseResponse((String)object);

					updateServiceTimestampWithResponse(result);

					success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));
					String PHPSESSID = SSU.ifsetString(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "PHPSESSID");

					// The handler gets the status alone, but the user is saved only when a session
					// id also came back.
					if (success && PHPSESSID.length() > 0)
					{
						// The stored login is the prefix and number joined with nothing between
						// them, so "39" and "1234567" give "391234567".
						databaseReference.saveUser(var_utenterecapitocellulareprefisso + var_utenterecapitocellulare, var_password, PHPSESSID);
					}

					handler.onComplete(success);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}

		}, "subscription", "taxi_utenti", new JSONObject(data));
	}

	/**
	 * Fetches server messages for the current locale; without a session an empty PHPSESSID is sent
	 * instead of failing, so this works before login.
	 */
	public void checkMessages(final ActionSheetHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID == null)
			PHPSESSID = "";

		asyncGatewayPOST(new GenericResponseHandler()
		{
			@Override
			public void onComplete(boolean success, Object object)
			{
				if (success)
				{
					JSONObject result = tryParseResponse((String)object);

					updateServiceTimestampWithResponse(result);

					success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));
					JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "messages");

					handler.onComplete(success, data);
				}
				else
				{
					handler.onError((Exception)object);
				}
			}

		}, "messages", "locale", Locale.getDefault().toString(), "PHPSESSID", PHPSESSID);
	}

	/**
	 * Uploads ratings for one request as a one-element taxi_richieste array under the ratings
	 * mask.
	 */
	public void sendRatings(final int int_richiestastoricoid, Map<String, String> rating_kv, final SynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			LinkedList<HashMap<String, String>> array = new LinkedList<HashMap<String, String>>();
			HashMap<String, String> object = new HashMap<String, String>();

			object.put("int_richiestaid", String.valueOf(int_richiestastoricoid));

			// Rating pairs are added after the id, so a rating_kv entry keyed int_richiestaid
			// would replace the id that is sent.
			object.putAll(rating_kv);
			array.add(object);

			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "taxi_richieste");

						int int_rating_storico_id = 0;

						success &= data.length() == 1;

						if (success)
						{
							int_rating_storico_id = SSU.ifsetInteger(SSU.ifsetJSONObject(data, 0), "int_richiestaid");
							int_rating_storico_id = Math.max(int_rating_storico_id, 0);
						}

						System.out.printf("Network -> sendRatings: %d records\n", data.length());

						// Success requires the single returned record to echo the same request id;
						// for example, sending id 12 and getting back 0 or 13 reports false.
						handler.onComplete(success && int_rating_storico_id == int_richiestastoricoid);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskRatingsData, "taxi_richieste", new JSONArray(array));
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Sends the "closeaccount" command with the password and reports only the reply status; local
	 * data is left untouched here.
	 */
	public void sendDepartRequest(String password, final SynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						handler.onComplete(success);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			asyncGatewayPOST(responseHandler, "closeaccount", "PHPSESSID", PHPSESSID, "pass", password);
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Reads the MNImporto amount from AppCall_SaldoConvenzionatoResult; success also requires that
	 * object to be non-empty.
	 */
	public void fetchBalance(final BalanceSynchronizationHandler handler)
	{
		HashMap<String, String> users = databaseReference.userByActiveSession();
		String PHPSESSID = users.get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			asyncGatewayPOST(new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONObject data = SSU.ifsetJSONObject(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "AppCall_SaldoConvenzionatoResult");
						double amount = SSU.ifsetDouble(data, "MNImporto");

						System.out.printf("Network -> fetchBalance has data: %s\n", data.length() > 0);

						handler.onComplete(success && data.length() > 0, amount);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			}, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskBalanceData);
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Uploads a payment for a taxi code and amount and returns the history id assigned by the
	 * server, using the same one-record rules as sendRequest.
	 */
	public void sendPaymentRequest(String var_pagamentosiglataxi, Double dbl_pagamentoimporto, final RequestSynchronizationHandler handler)
	{
		String PHPSESSID = databaseReference.userByActiveSession().get("var_utentesessioneid");

		if (PHPSESSID != null)
		{
			LinkedList<HashMap<String, String>> array = new LinkedList<HashMap<String, String>>();
			HashMap<String, String> object = new HashMap<String, String>();

			// Each upload is a single record whose int_pagamentoid is always "1".
			object.put("int_pagamentoid", "1");
			object.put("var_pagamentosiglataxi", var_pagamentosiglataxi);

			// DecimalFormat follows the default locale, so 12.5 may format as "12,50"; the regex
			// turns every character that is not a minus, dot or digit into a dot, giving "12.50".
			object.put("dbl_pagamentoimporto", new DecimalFormat("0.00").format(dbl_pagamentoimporto).replaceAll("[^\\-\\.0-9]", "."));

			array.add(object);

			GenericResponseHandler responseHandler = new GenericResponseHandler()
			{
				@Override
				public void onComplete(boolean success, Object object)
				{
					if (success)
					{
						JSONObject result = tryParseResponse((String)object);

						updateServiceTimestampWithResponse(result);

						success = "OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0]));

						JSONArray data = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "taxi_pagamenti");

						int[] int_pagamentostoricoid = new int[1];

						success &= data.length() == 1;

						if (success)
						{
							int_pagamentostoricoid[0] = SSU.ifsetInteger(SSU.ifsetJSONObject(data, 0), "int_pagamentostoricoid");
							int_pagamentostoricoid[0] = Math.max(int_pagamentostoricoid[0], 0);
						}

						System.out.printf("Network -> sendPaymentRequest: %d records\n", data.length());

						handler.onComplete(success && int_pagamentostoricoid[0] > 0, int_pagamentostoricoid);
					}
					else
					{
						handler.onError((Exception)object);
					}
				}
			};

			asyncGatewayPOST(responseHandler, "sync", "PHPSESSID", PHPSESSID, "mask", kTaxiSyncMaskPaymentData, "taxi_pagamenti", new JSONArray(array));
		}
		else
		{
			handler.onError(new AuthenticationInvalidException());
		}
	}

	/**
	 * Decodes the Directions encoded-polyline format. Each value is a chain of 5-bit groups stored
	 * as characters offset by 63, with 0x20 marking that another group follows. The lowest bit of
	 * the result holds the sign, and values are deltas from the previous point in units of 1e-5
	 * degrees.
	 */
	private List<LatLng> decodePoly(String encoded)
	{
		List<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len)
		{
			int b, shift = 0, result = 0;
			do
			{
				// Example: "A@" decodes to one point. 'A' is 65, giving b = 2 with no continuation
				// bit, so the result is 2, which is even, and dlat is +1. '@' is 64, giving b = 1,
				// which is odd, so dlng is ~0 = -1. The point is (0.00001, -0.00001).
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			}
			while (b >= 0x20);

			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			// Latitude and longitude are kept as running integer sums because each encoded value
			// is a difference from the previous point.
			lat += dlat;

			shift = 0;
			result = 0;
			do
			{
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);

			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
			poly.add(p);
		}

		return poly;
	}

	/**
	 * Returns the parsed reply only when it has all three response keys; invalid JSON or a missing
	 * key yields an empty object, which carries no status for the callers' OK check and no
	 * timestamp.
	 */
	private JSONObject tryParseResponse(String response)
	{
		JSONObject object = null;

		try
		{
			object = new JSONObject(response);

			if (!object.has(kTaxiJSONResponseKeys[0]) || !object.has(kTaxiJSONResponseKeys[1]) || !object.has(kTaxiJSONResponseKeys[2]))
			{
				object = new JSONObject();
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			object = new JSONObject();
		}

		return object;
	}

	/**
	 * Builds a TLS context whose trust store holds only the certificate delivered with the
	 * configuration, so gateway connections are validated against that single anchor and not the
	 * system store.
	 */
	private SSLContext generateSSLContext(final byte[] cer) throws Exception
	{
		long time = System.currentTimeMillis();
		System.out.println("Network -> generateSSLContext start");

		InputStream caInput = new ByteArrayInputStream(cer);
		Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty key store, which then receives the one certificate
		// entry.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);

		System.out.println("Network -> generateSSLContext done: " + (System.currentTimeMillis() - time) + "ms");

		return sslContext;
	}

	/**
	 * Turns the pairs into a JSON object, encodes it as UTF-8 base64 and returns "<first request
	 * key>=command&<second request key>=<base64>". For example, command "login" with ("user", "a")
	 * encodes {"user":"a"}.
	 */
	private String makeQuery(String command, Object... keysAndValues) throws IllegalArgumentException
	{
		JSONObject data = new JSONObject();
		final int keyCount = keysAndValues.length;
		int count = 0;

		// Arguments must come in key/value pairs; an odd count throws, and because this runs
		// inside the request thread's try, the exception follows the normal failure path,
		// including the configuration refresh when online.
		if (keyCount % 2 != 0)
		{
			throw new IllegalArgumentException("Supplied arguments must be even");
		}

		while (count < keyCount)
		{
			String key = String.valueOf(keysAndValues[count]);
			Object value = keysAndValues[count + 1];

			try
			{
				data.put(key, value);
			}
			catch (JSONException exception)
			{
				exception.printStackTrace();
			}

			count += 2;
		}

		// Fallback body kept when UTF-8 encoding throws.
		String data64 = "e30=";

		try
		{
			data64 = Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.DEFAULT);
		}
		catch (UnsupportedEncodingException exception)
		{
			exception.printStackTrace();
		}

		return String.format("%s=%s&%s=%s", kTaxiJSONRequestKeys[0], command, kTaxiJSONRequestKeys[1], data64);
	}

	/**
	 * Joins string pairs as key=value separated by "&" for the unmanaged requests, with no
	 * escaping; ("a","1","b","2") gives "a=1&b=2", and no arguments give an empty body.
	 */
	private String makeUnmanagedQuery(String... keysAndValues) throws IllegalArgumentException
	{
		String data = "";
		final int keyCount = keysAndValues.length;
		int count = 0;

		if (keyCount % 2 != 0)
		{
			throw new IllegalArgumentException("Supplied arguments must be even");
		}

		while (count < keyCount)
		{
			String key = String.valueOf(keysAndValues[count]);
			String value = String.valueOf(keysAndValues[count + 1]);

			data += key + "=" + value + "&";

			count += 2;
		}

		if (data.length() > 0)
		{
			// Removes the "&" left after the last pair.
			data = data.substring(0, data.lastIndexOf('&'));
		}

		return data;
	}

	private void asyncGatewayPOST(GenericResponseHandler handler, String command, Object... keysAndValues)
	{
		// Public operations always allow one configuration refresh and resend on failure.
		asyncGatewayPOST(true, handler, command, keysAndValues);
	}

	/**
	 * retry: whether a failure while online may refresh the configuration and send the request
	 * once more; a failure of the request sent again goes to the handler.
	 */
	private void asyncGatewayPOST(final boolean retry, GenericResponseHandler handler, String command, Object... keysAndValues)
	{
		// The request body is rebuilt from these same arguments if the request is sent again after
		// a configuration refresh.
		final Object[] finalKeysAndValues = keysAndValues;
	    final String cmd = command;
		// Both results and the retry step are posted to the main looper, so handlers and
		// downloadConfiguration start on the UI thread whichever worker finished.
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		final GenericResponseHandler finalHandler = handler;

	    Thread t = new Thread(new Runnable()
			{
				@Override
	            public void run()
	            {
		            long time = System.currentTimeMillis();
		            System.out.printf("Network -> asyncGatewayPOST %s start\n", cmd);

	                try
					{
						// Built inside the try so that an argument error is reported through the
						// handler instead of escaping the thread.
						byte[] bytes = makeQuery(cmd, finalKeysAndValues).getBytes();

						// Before any configuration has loaded, taxiSSLHost is null and this
						// throws; while online, that failure leads to a configuration download and
						// a resend.
						HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(taxiSSLHost).openConnection();
						urlConnection.setHostnameVerifier(taxiSSLHostnameVerifier);
						// Uses the pinned context from the configuration instead of the default
						// trust store.
						urlConnection.setSSLSocketFactory(taxiSSLContext.getSocketFactory());

						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);
						// Fixed-length streaming needs the exact byte count, which is why the body
						// is encoded once before the connection is set up.
						urlConnection.setFixedLengthStreamingMode(bytes.length);
						urlConnection.setRequestMethod("POST");
						// Every gateway request carries the device type, API level, package name,
						// build identifiers and configured software and owner ids as custom
						// headers.
						urlConnection.setRequestProperty("TeldeDex-Device", "android");
						urlConnection.setRequestProperty("TeldeDex-DeviceAPI", String.valueOf(Build.VERSION.SDK_INT));
						urlConnection.setRequestProperty("TeldeDex-BundleName", MainActivity.class.getPackage().getName());
						urlConnection.setRequestProperty("TeldeDex-BundleVersionName", "2.04");
						urlConnection.setRequestProperty("TeldeDex-BundleVersionCode", String.valueOf(204001));
						urlConnection.setRequestProperty("TeldeDex-SoftwareID", String.valueOf(kTaxiSoftwareID));
						urlConnection.setRequestProperty("TeldeDex-oID", String.valueOf(kTaxiOwnerID));
						urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

						// On API levels above HONEYCOMB_MR2 the connection is asked to close after
						// the reply instead of staying alive.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
						{
							urlConnection.setRequestProperty("Connection", "close");
						}

						urlConnection.setConnectTimeout(5000);

						BufferedOutputStream output = new BufferedOutputStream(urlConnection.getOutputStream());
						output.write(bytes);
						output.flush();
						output.close();

						BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						final StringBuilder response = new StringBuilder();

						String buffer;
						// readLine drops line endings, so a multi-line reply is joined into one
						// string; JSON parsing is unaffected.
						while ((buffer = input.readLine()) != null)
						{
							response.append(buffer);
						}

						input.close();
						urlConnection.disconnect();

						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								finalHandler.onComplete(true, response.toString());
							}
						});
					}
					catch (final Exception ex)
					{
						System.out.println("Network -> asyncGatewayPOST exception: " + ex.getLocalizedMessage());

						// A request that was already resent (retry false) or a device that is
						// offline reports the failure directly without touching the configuration.
						if (!retry || !isOnline())
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									finalHandler.onComplete(false, ex);
								}
							});
						}
						else
						{
							// Refresh the gateway configuration, then retry the request once it is available
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									downloadConfiguration(new Runnable()
									{
										@Override
										public void run()
										{
											// The resend passes retry false, so one call makes at
											// most two attempts, with a single configuration
											// refresh between them.
											asyncGatewayPOST(false, finalHandler, cmd, finalKeysAndValues);
										}
									}, new Runnable()
									{
										@Override
										public void run()
										{
											// The timeout callback may be run directly by a
											// downloadConfiguration call that is refused, so the
											// failure is posted to deliver it on the main looper.
											mainHandler.post(new Runnable()
											{
												@Override
												public void run()
												{
													finalHandler.onComplete(false, ex);
												}
											});
										}
									});
								}
							});
						}
					}

					System.out.printf("Network -> asyncGatewayPOST %s done: " + (System.currentTimeMillis() - time) + "ms\n", cmd);
	            }
	        });

	    t.start();
	}

	/**
	 * Sends a POST to an arbitrary URL without the pinned context, custom headers, timeout or
	 * retry; rawResponse true returns the body as a byte[], false as a joined String.
	 */
	private void asyncUnmanagedPOST(GenericResponseHandler handler, String url, boolean rawResponse, String... keysAndValues)
	{
		final String[] finalKeysAndValues = keysAndValues;
		final String finalUrl = url;
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		final GenericResponseHandler finalHandler = handler;

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				long time = System.currentTimeMillis();
				System.out.printf("Network -> asyncUnmanagedPOST %s start\n", finalUrl);

				try
				{
					byte[] bytes = makeUnmanagedQuery(finalKeysAndValues).getBytes();

					HttpURLConnection urlConnection = (HttpURLConnection)new URL(finalUrl).openConnection();

					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setFixedLengthStreamingMode(bytes.length);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
					{
						urlConnection.setRequestProperty("Connection", "close");
					}

					BufferedOutputStream output = new BufferedOutputStream(urlConnection.getOutputStream());
					output.write(bytes);
					output.flush();
					output.close();

					if (rawResponse)
					{
						ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

						// Copies the body in 16 KiB chunks until read returns -1, so images of any
						// size are collected whole.
						int bufferSize = 1024 * 16;
						byte[] buffer = new byte[bufferSize];

						InputStream inputStream = urlConnection.getInputStream();

						int len = 0;
						while ((len = inputStream.read(buffer, 0, buffer.length)) != -1)
						{
							byteBuffer.write(buffer, 0, len);
						}

						byteBuffer.flush();

						final byte[] response = byteBuffer.toByteArray();

						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								finalHandler.onComplete(true, response);
							}
						});
					}
					else
					{
						BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						final StringBuilder response = new StringBuilder();

						String buffer;
						while ((buffer = input.readLine()) != null)
						{
							response.append(buffer);
						}

						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								finalHandler.onComplete(true, response.toString());
							}
						});
					}
				}
				catch (final Exception ex)
				{
					System.out.println("Network -> asyncUnmanagedPOST exception: " + ex.getLocalizedMessage());

					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							finalHandler.onComplete(false, ex);
						}
					});
				}

				System.out.printf("Network -> asyncUnmanagedPOST %s done: " + (System.currentTimeMillis() - time) + "ms\n", finalUrl);
			}
		});

		t.start();
	}

	/**
	 * Fetches the gateway configuration on a worker thread, trying each configuration host in
	 * turn, for up to retryCount passes. It runs callback once the gateway fields are all set, or
	 * timeoutCallback when a call is refused because one is already running or when it gives up.
	 */
	private void downloadConfiguration(final Runnable callback, final Runnable timeoutCallback)
	{
		// A download is already running, so this caller is told at once, on its own thread,
		// through the timeout callback.
		if (isSyncingConfig)
		{
			if (timeoutCallback != null)
				timeoutCallback.run();

			return;
		}

		isSyncingConfig = true;

		// Clearing the gateway fields first makes any request that starts meanwhile fail and wait
		// for this download, instead of using the old endpoint.
		taxiSSLHost = null;
		taxiSSLContext = null;
		taxiSSLHostnameVerifier = null;

		final Handler mainHandler = new Handler(Looper.getMainLooper());

		Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Passes run out. Example: each failed pass ends by calling this method again,
					// and retryIndex goes 1, 2, 3, 4, 5 over five passes. The sixth call finds 5
					// >= 5, resets the counter, marks the first sync done and runs the timeout
					// callback.
					if (retryIndex >= retryCount)
					{
						if (timeoutCallback != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									retryIndex = 0;
									firstSyncDone = true;
									isSyncingConfig = false;

									timeoutCallback.run();
								}
							});
						}
						return;
					}

					retryIndex++;

					final String[] configHosts;

					// The stored kTaxiUseDevHosts preference replaces the current value, falling
					// back to that value when nothing is stored; it is re-read on every pass.
					SharedPreferences sharedPref = singletonContext.getSharedPreferences(singletonContext.getPackageName() + ".PREFERENCES", Context.MODE_PRIVATE);

					kTaxiUseDevHosts = sharedPref.getInt("kTaxiUseDevHosts", kTaxiUseDevHosts);

					// 0 or less selects the normal host list, 1 the test list, 2 the first
					// development list and 3 or more the second.
					if (kTaxiUseDevHosts > 0)
						if (kTaxiUseDevHosts > 1)
							if (kTaxiUseDevHosts > 2)
								configHosts = kTaxiConfigDevHosts2;
							else
								configHosts = kTaxiConfigDevHosts1;
						else
							configHosts = kTaxiConfigTestHosts;
					else
						configHosts = kTaxiConfigHosts;

					// Hosts are tried in order; the first one answering with an OK status sets the
					// gateway fields and ends the loop, while exceptions for a host are logged and
					// the next host is tried.
					for (String configHost : configHosts)
					{
						try
						{
							long time = System.currentTimeMillis();
							System.out.printf("Network -> downloadConfiguration (%s) start\n", configHost);

							HttpURLConnection urlConnection = (HttpURLConnection)new URL(configHost).openConnection();

							urlConnection.setDoInput(true);
							urlConnection.setDoOutput(true);
							urlConnection.setRequestMethod("GET");

							urlConnection.setRequestProperty("TeldeDex-Device", "android");
							urlConnection.setRequestProperty("TeldeDex-DeviceAPI", String.valueOf(Build.VERSION.SDK_INT));
							urlConnection.setRequestProperty("TeldeDex-BundleName", MainActivity.class.getPackage().getName());
							urlConnection.setRequestProperty("TeldeDex-BundleVersionName", "2.04");
							urlConnection.setRequestProperty("TeldeDex-BundleVersionCode", String.valueOf(204001));
							urlConnection.setRequestProperty("TeldeDex-SoftwareID", String.valueOf(kTaxiSoftwareID));
							urlConnection.setRequestProperty("TeldeDex-oID", String.valueOf(kTaxiOwnerID));
							urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
							{
								urlConnection.setRequestProperty("Connection", "close");
							}

							urlConnection.setConnectTimeout(5000);

							BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							StringBuilder response = new StringBuilder();

							String buffer;
							while ((buffer = input.readLine()) != null)
							{
								response.append(buffer);
							}

							input.close();
							urlConnection.disconnect();

							JSONObject result = new JSONObject(response.toString());

							if ("OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0])))
							{
								String url = SSU.ifsetString(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "url");
								// The pinned certificate comes as base64 in the "cer" field and is
								// used both to build the TLS context and in the hostname check
								// below.
								final byte[] cer = Base64.decode(SSU.ifsetString(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "cer"), Base64.DEFAULT);

								taxiSSLHost = url;
								taxiSSLContext = generateSSLContext(cer);
								// Accepts a hostname if the platform's default verifier does;
								// otherwise it checks the pinned certificate's subject, as the
								// code below shows.
								taxiSSLHostnameVerifier = new HostnameVerifier()
								{
									@Override
									public boolean verify(String hostname, SSLSession session)
									{
										boolean result;

										try
										{
											HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

											if (defaultVerifier.verify(hostname, session))
												result = true;
											else
											{
												// Fall back to the pinned certificate: its CN address, then its DNS subject alternative names
												Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cer));
												String subjectName = ((X509Certificate)certificate).getSubjectX500Principal().getName("RFC1779");
												String[] subjectFields = subjectName.split(",\\s*");

												for (String entry : subjectFields)
												{
													if (entry.startsWith("CN="))
													{
														String[] cnField = entry.split("=");
														String cn = cnField[1].toLowerCase().trim();

														if (Arrays.equals(InetAddress.getByName(cn).getAddress(), InetAddress.getByName(hostname).getAddress()))
															return true;

														break;
													}
												}

												// Looks for an entry OID.2.5.29.17= in the subject
												// name and accepts when one of its DNS: items equals
												// the hostname exactly after lower-casing; finding
												// the entry without a match rejects.
												for (String entry : subjectFields)
												{
													if (entry.startsWith("OID.2.5.29.17="))
													{
														String[] altNameField = entry.split("=");
														String[] altNames = altNameField[1].split(",\\s*");

														for (String alt : altNames)
														{
															if (alt.startsWith("DNS:"))
															{
																String[] dnsField = alt.split(":");
																String dns = dnsField[1].toLowerCase().trim();

																if (dns.equals(hostname))
																	return true;
															}
														}

														return false;
													}
												}

												return false;
											}
										}
										catch (Exception e)
										{
											// A failed name lookup or certificate parse rejects
											// the connection.
											result = false;
										}

										return result;
									}
								};

								// The menu additions are replaced only by a configuration that
								// answered OK.
								menuAdditions = SSU.ifsetJSONArray(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "menu");

								// The media refresh runs on its own thread against the host that
								// supplied this configuration, so its result does not hold up the
								// callback.
								updateMediaUsingConfigHost(new URL(configHost));
								System.out.printf("Network -> downloadConfiguration %s done: " + (System.currentTimeMillis() - time) + "ms\n", configHost);

								break;
							}
						}
						catch (Exception ex)
						{
							System.out.println("Network -> downloadConfiguration exception (" + configHost + "): " + ex.getLocalizedMessage());
						}
					}

					// Handled on the main looper so that the flags and the callbacks run on the
					// same thread as the gateway result posts.
					mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								firstSyncDone = true;
								// isSyncingConfig is cleared before the possible recursive call so
								// that call is not refused as a duplicate download.
								isSyncingConfig = false;

								if (taxiSSLHost != null && taxiSSLContext != null && taxiSSLHostnameVerifier != null)
								{
									retryIndex = 0;
									callback.run();
								}
								else
								{
									// Not every gateway field was set, so another pass starts;
									// retryIndex, not reset here, limits how many passes happen.
									downloadConfiguration(callback, timeoutCallback);
								}
							}
						}
					);
				}
			}
		);

		t.start();
	}

	/**
	 * Asks the configuration host for new splash images, sending the checksums of the cached ones.
	 * For each image returned it decodes the bitmap, caches it as a JPEG with its checksum, and
	 * then notifies the splash handler.
	 */
	private void updateMediaUsingConfigHost(final URL configHost)
	{
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						String splash_crc32 = "";
						String splash_960_crc32 = "";

						// A missing or unreadable checksum file is logged and leaves an empty
						// checksum; mediaSyncOverride forces both checksums empty.
						if (!mediaSyncOverride)
						{
							try
							{
								File splash_crc32_f = new File(singletonContext.getCacheDir(), "splash.crc32");
								FileReader fRead = new FileReader(splash_crc32_f);
								char[] buffer = new char[(int) splash_crc32_f.length()];
								fRead.read(buffer);
								fRead.close();
								splash_crc32 = new String(buffer);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							try
							{
								File splash_960_crc32_f = new File(singletonContext.getCacheDir(), "splash_960.crc32");
								FileReader fRead = new FileReader(splash_960_crc32_f);
								char[] buffer = new char[(int) splash_960_crc32_f.length()];
								fRead.read(buffer);
								fRead.close();
								splash_960_crc32 = new String(buffer);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						mediaSyncOverride = false;

						long time = System.currentTimeMillis();
						System.out.printf("Network -> updateMediaUsingConfigHost (%s) start\n", configHost.toString());

						String _host = String.format(Locale.US, "%s://%s:%d/config/media?json&crc32=%s&crc32_960=%s", configHost.getProtocol(), configHost.getHost(), configHost.getPort() == -1 ? (configHost.getDefaultPort() == -1 ? 80 : configHost.getDefaultPort()) : configHost.getPort(), splash_crc32, splash_960_crc32);
						URL host = new URL(_host);

						HttpURLConnection urlConnection = (HttpURLConnection)host.openConnection();

						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);
						urlConnection.setRequestMethod("GET");

						urlConnection.setRequestProperty("TeldeDex-Device", "android");
						urlConnection.setRequestProperty("TeldeDex-DeviceAPI", String.valueOf(Build.VERSION.SDK_INT));
						urlConnection.setRequestProperty("TeldeDex-BundleName", MainActivity.class.getPackage().getName());
						urlConnection.setRequestProperty("TeldeDex-BundleVersionName", "2.04");
						urlConnection.setRequestProperty("TeldeDex-BundleVersionCode", String.valueOf(204001));
						urlConnection.setRequestProperty("TeldeDex-SoftwareID", String.valueOf(kTaxiSoftwareID));
						urlConnection.setRequestProperty("TeldeDex-oID", String.valueOf(kTaxiOwnerID));
						urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
						{
							urlConnection.setRequestProperty("Connection", "close");
						}

						urlConnection.setConnectTimeout(5000);

						BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						StringBuilder response = new StringBuilder();

						String buffer;
						while ((buffer = input.readLine()) != null)
						{
							response.append(buffer);
						}

						JSONObject result = new JSONObject(response.toString());

						if ("OK".equals(SSU.ifsetString(result, kTaxiJSONResponseKeys[0])))
						{
							byte[] splash;
							String splash_crc32_bis;
							File file;
							OutputStream fOut;

							try
							{
								splash_crc32_bis = SSU.ifsetString(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "splash_crc32");
								splash = Base64.decode(SSU.ifsetString(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "splash"), Base64.DEFAULT);

								// An empty image leaves both the previous bitmap and its checksum
								// file untouched.
								if (splash.length > 0)
								{
									splashScreen = BitmapFactory.decodeByteArray(splash, 0, splash.length);

									file = new File(singletonContext.getCacheDir(), "splash.jpg");
									fOut = new FileOutputStream(file);
									// The decoded bitmap is re-encoded as JPEG at quality 100,
									// whatever format the server sent.
									splashScreen.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
									fOut.flush();
									fOut.close();

									// The checksum is written only after the image file is saved,
									// so a failed image write leaves the old checksum in place and
									// the image is asked for again next time.
									file = new File(singletonContext.getCacheDir(), "splash.crc32");
									fOut = new FileOutputStream(file);
									fOut.write(splash_crc32_bis.getBytes(Charset.forName("UTF-8")));
									fOut.flush();
									fOut.close();
								}
							}
							catch (Exception ex)
							{
								// A decode or write failure clears this bitmap, so the handler
								// receives null for it.
								splashScreen = null;
								System.out.printf("Network -> updateMediaUsingConfigHost exception: %s.\n", ex.getLocalizedMessage());
							}

							try
							{
								// Same steps for the 960 variant, with its own keys and cache
								// files.
								splash_crc32_bis = SSU.ifsetString(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "splash_960_crc32");
								splash = Base64.decode(SSU.ifsetString(SSU.ifsetJSONObject(result, kTaxiJSONResponseKeys[1]), "splash_960"), Base64.DEFAULT);

								if (splash.length > 0)
								{
									splashScreen_960 = BitmapFactory.decodeByteArray(splash, 0, splash.length);

									file = new File(singletonContext.getCacheDir(), "splash_960.jpg");
									fOut = new FileOutputStream(file);
									splashScreen_960.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
									fOut.flush();
									fOut.close();

									file = new File(singletonContext.getCacheDir(), "splash_960.crc32");
									fOut = new FileOutputStream(file);
									fOut.write(splash_crc32_bis.getBytes(Charset.forName("UTF-8")));
									fOut.flush();
									fOut.close();
								}
							}
							catch (Exception ex)
							{
								splashScreen_960 = null;
								System.out.printf("Network -> updateMediaUsingConfigHost exception: %s.\n", ex.getLocalizedMessage());
							}

							// The handler is notified after any OK reply, even when neither bitmap
							// changed or both are null.
							if (splashScreenAvailableHandler != null)
							{
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										splashScreenAvailableHandler.onComplete(splashScreen, splashScreen_960);
									}
								});
							}

							System.out.printf("Network -> updateMediaUsingConfigHost %s done: " + (System.currentTimeMillis() - time) + "ms\n", configHost.toString());
						}
					}
					catch (Exception ex)
					{
						System.out.println("Network -> updateMediaUsingConfigHost exception (" + configHost.toString() + "): " + ex.getLocalizedMessage());
					}
				}
			}
		);

		t.start();
	}

	/**
	 * Reads the timestamp under the third response key; 0 and Long.MAX_VALUE are handled as
	 * absent, which covers the empty object from tryParseResponse. For example, server 5000 and
	 * device 4900 give an offset of 100.
	 */
	private void updateServiceTimestampWithResponse(JSONObject response)
	{
		long timestamp = SSU.ifsetLong(response, kTaxiJSONResponseKeys[2]);

		if (timestamp != 0 && timestamp != Long.MAX_VALUE)
		{
			serviceTimestamp = timestamp;
			serviceTimestampOffset = timestamp - (new Date().getTime() / 1000);
		}
	}

	/**
	 * Makes the next gateway request fail and download the configuration again, and forces that
	 * download's media refresh to send empty checksums; retryIndex and isSyncingConfig are not
	 * changed.
	 */
	public void forceFirstSync()
	{
		firstSyncDone = false;
		mediaSyncOverride = true;

		taxiSSLContext = null;
		taxiSSLHost = null;
		taxiSSLHostnameVerifier = null;
	}

	public boolean isOnline()
	{
		// Online means there is an active network and it reports connected; with no active network
		// the result is false.
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		return netInfo != null && netInfo.isConnected();
	}

	public int getMenuAdditionCount()
	{
		return menuAdditions.length();
	}

	/**
	 * Reads one field of the i-th menu addition from the last configuration.
	 */
	public String getMenuAddition(int i, String key)
	{
		return SSU.ifsetString(SSU.ifsetJSONObject(menuAdditions, i), key);
	}

	/**
	 * If a bitmap is already available, the new handler is called right away on the caller's
	 * thread; later updates reach it through the main looper.
	 */
	public void setSplashScreenAvailableHandler(SplashScreenAvailableHandler handler)
	{
		splashScreenAvailableHandler = handler;

		if ((splashScreen != null || splashScreen_960 != null) && splashScreenAvailableHandler != null)
		{
			splashScreenAvailableHandler.onComplete(splashScreen, splashScreen_960);
		}
	}

	public long getServiceTimestampOffset()
	{
		return serviceTimestampOffset;
	}

	/**
	 * Estimates the server clock in seconds: device seconds plus the last offset, so device 4950
	 * with offset 100 gives 5050.
	 */
	public long getServiceTimestamp()
	{
		return (new Date().getTime() / 1000) + serviceTimestampOffset;
	}
}
