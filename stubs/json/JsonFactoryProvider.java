// Stand-in for the JSON factory provider the app took from its Google client setup (no registry serves
// it): hands on to google-http-client's Gson factory.
package json;

import com.google.api.client.json.gson.GsonFactory;

public class JsonFactoryProvider extends GsonFactory {
    private static final JsonFactoryProvider INSTANCE = new JsonFactoryProvider();

    public static JsonFactoryProvider getInstance() {
        return INSTANCE;
    }
}
