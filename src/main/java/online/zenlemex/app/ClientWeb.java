package online.zenlemex.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Client web du pont Capacitor, donné au pont par MainActivity.
 */
public class ClientWeb extends BridgeWebViewClient {

    public ClientWeb(Bridge pont) {
        super(pont);
    }
}
