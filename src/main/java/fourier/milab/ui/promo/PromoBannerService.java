/*
 * Loads promo entries on a background AsyncTask and hands them to a listener on the main thread.
 * It first reads a JSON array from the given URL and turns each element into a MiLABXPromoItem. It
 * then downloads each item's bitmap from a base URL with the image name appended. If one image
 * fails, only that item is left without a bitmap. Any other failure, or an empty array, goes to
 * the error callback.
 */
package fourier.milab.ui.promo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service to fetch promotional data from the API.
 */
public class PromoBannerService {

    private static final String TAG = "PromoBannerService";
    private static final String PROMO_BASE_URL = "https://promo-host.example/promo/";

    /**
     * Each fetch calls exactly one of these two methods, and always from onPostExecute on the main
     * thread.
     */
    public interface OnPromoDataReadyListener {
        void onPromoDataReady(List<MiLABXPromoItem> promoItems);
        void onPromoDataError();
    }

    /**
     * Fetches promotional data from the given API URL.
     * @param apiUrl The URL of the promo data endpoint.
     * @param listener The callback to be notified when data is ready or an error occurs.
     */
    public void fetchPromoData(String apiUrl, OnPromoDataReadyListener listener) {
        // Each call builds a new task, so separate fetches share no state; AsyncTask expects
        // execute to be called on the main thread.
        new FetchPromoDataTask(apiUrl, listener).execute();
    }

    /**
     * Being static, the task keeps no reference to the enclosing service, only its own URL and
     * listener.
     */
    private static class FetchPromoDataTask extends AsyncTask<Void, Void, List<MiLABXPromoItem>> {

        private final String apiUrl;
        private final OnPromoDataReadyListener listener;

        FetchPromoDataTask(String apiUrl, OnPromoDataReadyListener listener) {
            this.apiUrl = apiUrl;
            this.listener = listener;
        }

        @Override
        protected List<MiLABXPromoItem> doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            List<MiLABXPromoItem> promoItems = new ArrayList<>();

            try {
                // 1. Fetch the JSON metadata
                URL url = new URL(apiUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                // HttpURLConnection throws here for error status codes, which ends in the outer
                // catch and the error callback.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }

                String jsonResponse = buffer.toString();
                // The body must be a top-level JSON array; an object or malformed text throws and
                // fails the whole fetch.
                JSONArray jsonArray = new JSONArray(jsonResponse);

                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString throws when a key is absent, so one incomplete entry drops every
                    // item, not just that one.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    promoItems.add(new MiLABXPromoItem(
                            jsonObject.getString("imageName"),
                            jsonObject.getString("alt"),
                            jsonObject.getString("url")
                    ));
                }

                // 2. Download images for each promo item
                for (MiLABXPromoItem item : promoItems) {
                    // The per-item catch lets the loop go on to the remaining images after a
                    // failed download.
                    try {
                        // The name is appended directly, so the base must end with a slash: a base
                        // ending "/promo/" plus "a.png" gives ".../promo/a.png".
                        URL imageUrl = new URL(System.getProperty("milabx.promo.images", PROMO_BASE_URL) + item.getImageName()); // a setting may point at another host
                        HttpURLConnection imageConnection = (HttpURLConnection) imageUrl.openConnection();
                        imageConnection.setDoInput(true);
                        imageConnection.connect();
                        InputStream imageStream = imageConnection.getInputStream();
                        // decodeStream returns null for data it cannot decode, which leaves the
                        // item's image null.
                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                        item.setImage(bitmap);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to download image: " + item.getImageName(), e);
                        // We can still proceed without this image if it fails.
                    }
                }
                return promoItems;

            } catch (Exception e) {
                Log.e(TAG, "An error occurred during API operations.", e);
                // A null result tells onPostExecute that the fetch failed.
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(List<MiLABXPromoItem> promoItems) {
            // An empty array "[]" is reported as an error, the same as a thrown exception.
            if (promoItems != null && !promoItems.isEmpty()) {
                listener.onPromoDataReady(promoItems);
            } else {
                listener.onPromoDataError();
            }
        }
    }
}
