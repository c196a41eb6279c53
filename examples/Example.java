import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.RUISDK;
import com.mitera.rui.sdk.RUIState;
import com.mitera.rui.sdk.core.RUISDKImpl;

/**
 * Creates the SDK, configures it for a call-home server, starts it, tracks a session with a few
 * events, syncs and stops, printing each call's result.
 * Arguments: <callHomeURL host:port> <productID> <aesKeyHex> <config folder>
 */
public class Example {

	/**
	 * Arguments go args[0] call-home URL, args[1] product ID, args[2] AES key hex, args[3] config
	 * folder; fewer than four throws on the array access.
	 */
	public static void main(String[] args) {
		RUISDK sdk = new RUISDKImpl();
		// Multi-session is switched on here, which startSession and stopSession need.
		System.out.println("createConfig: " + sdk.createConfig(args[3], args[0], args[1], "Example", RUIProtocol.HTTP_PLUS_ENCRYPTION, args[2], true, false));
		System.out.println("setProductData: " + sdk.setProductData("Pro", "EN", "1.0", "100"));
		System.out.println("startSDK: " + sdk.startSDK());
		System.out.println("startSession: " + sdk.startSession("session-1"));
		System.out.println("trackEvent: " + sdk.trackEvent("File", "Open"));
		System.out.println("trackEventNumeric: " + sdk.trackEventNumeric("File", "Size", 42.5));
		System.out.println("trackEventText: " + sdk.trackEventText("Search", "Query", "invoices"));
		// An empty error type still stops the session; only null is refused.
		System.out.println("stopSession: " + sdk.stopSession(""));
		// the first start registers with the server on a thread of its own: wait for it
		for (int i = 0; i < 100 && sdk.getState() == RUIState.NEW_REGISTRATION_RUNNING; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				// An interrupt ends the wait early, and the state is printed as it stands.
				break;
			}
		}
		System.out.println("state: " + sdk.getState() + ", client ID: " + sdk.getClientID());
		System.out.println("sync: " + sdk.sync(false));
		System.out.println("stopSDK: " + sdk.stopSDK(10));
	}
}
