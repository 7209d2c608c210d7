/*
 * Stand-in for the device's geocoder backend (the location provider service behind
 * android.location.Geocoder), which the JVM host under Robolectric does not have.
 * Tests register this shadow in robolectric.properties (shadows=geocoder.ShadowNaplesGeocoder).
 * It answers from a fixed list of places: mostly streets in central Naples, plus one in Pozzuoli
 * (~13 km from Napoli Centrale), one in Caserta (~25 km) and one in Salerno (~45 km).
 * Coordinates are approximate. A point more than MAX_DISTANCE_M from every street, or a name that
 * matches no street, gives an empty list.
 */
package geocoder;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(Geocoder.class)
public class ShadowNaplesGeocoder {

    /** Reverse lookups farther than this from every listed street find nothing. */
    public static final double MAX_DISTANCE_M = 5000;

    /** One street: a straight line from (lat1,lng1), where number lo is, to (lat2,lng2), where number hi is. */
    public static final class Place {
        public final String street, aliases, postalCode, locality, province;
        public final int lo, hi;
        public final double lat1, lng1, lat2, lng2;

        Place(String street, String aliases, int lo, int hi, String postalCode, String locality, String province,
              double lat1, double lng1, double lat2, double lng2) {
            this.street = street; this.aliases = aliases; this.lo = lo; this.hi = hi;
            this.postalCode = postalCode; this.locality = locality; this.province = province;
            this.lat1 = lat1; this.lng1 = lng1; this.lat2 = lat2; this.lng2 = lng2;
        }
    }

    public static final List<Place> PLACES = List.of(
        new Place("Via Toledo", "", 1, 440, "80134", "Napoli", "NA", 40.8372, 14.2487, 40.8485, 14.2503),
        new Place("Piazza del Plebiscito", "", 1, 40, "80132", "Napoli", "NA", 40.8362, 14.2477, 40.8353, 14.2494),
        new Place("Via Chiaia", "", 1, 280, "80132", "Napoli", "NA", 40.8370, 14.2480, 40.8360, 14.2441),
        new Place("Via Santa Lucia", "", 1, 175, "80132", "Napoli", "NA", 40.8345, 14.2497, 40.8310, 14.2482),
        new Place("Via Partenope", "", 1, 48, "80121", "Napoli", "NA", 40.8310, 14.2480, 40.8345, 14.2405),
        new Place("Via Francesco Caracciolo", "Via Caracciolo", 1, 30, "80122", "Napoli", "NA", 40.8338, 14.2385, 40.8298, 14.2180),
        new Place("Via Medina", "", 1, 80, "80133", "Napoli", "NA", 40.8395, 14.2530, 40.8425, 14.2538),
        new Place("Via Marina", "", 1, 40, "80133", "Napoli", "NA", 40.8395, 14.2545, 40.8465, 14.2680),
        new Place("Corso Umberto I", "Rettifilo", 1, 400, "80138", "Napoli", "NA", 40.8436, 14.2557, 40.8513, 14.2693),
        new Place("Via Duomo", "", 1, 300, "80138", "Napoli", "NA", 40.8469, 14.2594, 40.8545, 14.2575),
        new Place("Via dei Tribunali", "Via Tribunali", 1, 400, "80138", "Napoli", "NA", 40.8500, 14.2527, 40.8528, 14.2618),
        new Place("Piazza Dante", "", 1, 90, "80135", "Napoli", "NA", 40.8485, 14.2500, 40.8495, 14.2508),
        new Place("Via Foria", "", 1, 240, "80137", "Napoli", "NA", 40.8540, 14.2530, 40.8630, 14.2680),
        new Place("Piazza Garibaldi", "", 1, 140, "80142", "Napoli", "NA", 40.8497, 14.2687, 40.8530, 14.2727),
        // Outside Naples, for coverage tests.
        new Place("Corso della Repubblica", "", 1, 200, "80078", "Pozzuoli", "NA", 40.8230, 14.1200, 40.8265, 14.1060),
        new Place("Corso Trieste", "", 1, 250, "81100", "Caserta", "CE", 41.0740, 14.3330, 41.0745, 14.3420),
        new Place("Lungomare Trieste", "", 1, 200, "84121", "Salerno", "SA", 40.6775, 14.7545, 40.6745, 14.7640)
    );

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90) throw new IllegalArgumentException("invalid latitude: " + latitude);
        if (longitude < -180 || longitude > 180) throw new IllegalArgumentException("invalid longitude: " + longitude);
        if (maxResults < 1) throw new IllegalArgumentException("maxResults must be > 0");
        List<double[]> hits = new ArrayList<>(); // {index, distance in m, position 0..1 along the street}
        for (int i = 0; i < PLACES.size(); i++) {
            Place p = PLACES.get(i);
            double k = Math.cos(Math.toRadians(p.lat1)) * 111320, m = 110574; // metres per degree lng / lat
            double ax = (p.lng2 - p.lng1) * k, ay = (p.lat2 - p.lat1) * m;
            double px = (longitude - p.lng1) * k, py = (latitude - p.lat1) * m;
            double t = Math.max(0, Math.min(1, (px * ax + py * ay) / (ax * ax + ay * ay)));
            double d = Math.hypot(px - t * ax, py - t * ay);
            if (d <= MAX_DISTANCE_M) hits.add(new double[]{i, d, t});
        }
        hits.sort(Comparator.comparingDouble(h -> h[1]));
        List<Address> out = new ArrayList<>();
        for (double[] h : hits.subList(0, Math.min(maxResults, hits.size()))) {
            Place p = PLACES.get((int) h[0]);
            int number = (int) Math.round(p.lo + h[2] * (p.hi - p.lo));
            out.add(address(p, number, h[2]));
        }
        return out;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        if (locationName == null) throw new IllegalArgumentException("locationName == null");
        if (maxResults < 1) throw new IllegalArgumentException("maxResults must be > 0");
        final String text = locationName.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<Object[]> hits = new ArrayList<>(); // {place, matched name, score}
        for (Place p : PLACES) {
            String best = null;
            for (String name : (p.street + "|" + p.aliases).split("\\|")) {
                String n = name.trim().toLowerCase(Locale.ROOT);
                if (!n.isEmpty() && text.contains(n) && (best == null || n.length() > best.length())) best = n;
            }
            if (best == null) continue;
            int score = best.length() + (text.contains(p.locality.toLowerCase(Locale.ROOT)) ? 1000 : 0);
            hits.add(new Object[]{p, best, score});
        }
        hits.sort((a, b) -> (Integer) b[2] - (Integer) a[2]);
        List<Address> out = new ArrayList<>();
        for (Object[] h : hits.subList(0, Math.min(maxResults, hits.size()))) {
            Place p = (Place) h[0];
            // The house number is the first 1-4 digit number after the street name (5 digits = postal code).
            Matcher m = Pattern.compile("(?<!\\d)(\\d{1,4})(?!\\d)").matcher(text.replace((String) h[1], " "));
            Integer number = m.find() ? Integer.valueOf(m.group(1)) : null;
            double t = (number == null) ? 0.5 : Math.max(0, Math.min(1, (number - p.lo) / (double) (p.hi - p.lo)));
            out.add(address(p, number, t));
        }
        return out;
    }

    private static Address address(Place p, Integer number, double t) {
        // Addresses always use Locale.ITALY, whereas a real Geocoder fills them in for the locale
        // it was created with.
        Address a = new Address(Locale.ITALY);
        a.setLatitude(p.lat1 + t * (p.lat2 - p.lat1));
        a.setLongitude(p.lng1 + t * (p.lng2 - p.lng1));
        a.setThoroughfare(p.street);
        a.setSubThoroughfare(number == null ? null : String.valueOf(number));
        a.setFeatureName(number == null ? p.street : String.valueOf(number));
        a.setLocality(p.locality);
        a.setPostalCode(p.postalCode);
        a.setSubAdminArea(p.province);
        a.setAdminArea("Campania");
        a.setCountryCode("IT");
        a.setCountryName("Italia");
        a.setAddressLine(0, p.street + (number == null ? "" : ", " + number) + ", " + p.postalCode + " " + p.locality + " " + p.province);
        return a;
    }
}
