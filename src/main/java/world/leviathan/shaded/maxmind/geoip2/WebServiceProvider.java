package world.leviathan.shaded.maxmind.geoip2;

import java.io.IOException;
import java.net.InetAddress;

import world.leviathan.shaded.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.CountryResponse;
import com.maxmind.geoip2.model.InsightsResponse;

/**
 * This interface represents the public methods that can be accessed through the MaxMind insights
 * web service
 *
 * @see WebServiceClient
 */
public interface WebServiceProvider extends GeoIp2Provider {
    /**
     * @return A CountryResponse for the requesting IP address. This uses the web service "me" shortcut
     *         to lookup your own IP address.
     * @throws GeoIp2Exception if there is an error looking up the IP
     * @throws IOException in the case of a network error.
     */
    CountryResponse country() throws IOException, GeoIp2Exception;

    /**
     * @return A CityResponse for the requesting IP address. This uses the web service "me" shortcut
     *         to lookup your own IP address.
     * @throws GeoIp2Exception if there is an error looking up the IP
     * @throws IOException in the case of a network error.
     */
    CityResponse city() throws IOException, GeoIp2Exception;

    /**
     * @return An InsightsResponse for the requesting IP address. This uses the web service "me" shortcut
     *         to lookup your own IP address.
     * @throws GeoIp2Exception if there is an error looking up the IP
     * @throws IOException in the case of a network error.
     */
    InsightsResponse insights() throws IOException, GeoIp2Exception;

    /**
     * @param ipAddress IPv4 or IPv6 address to lookup. The address can belong to any city.
     * @return An InsightsResponse for the requested IP address.
     * @throws GeoIp2Exception if there is an error looking up the IP
     * @throws IOException in the case of a network error.
     */
    InsightsResponse insights(InetAddress ipAddress) throws IOException, GeoIp2Exception;
}
