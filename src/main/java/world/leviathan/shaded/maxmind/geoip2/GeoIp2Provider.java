package world.leviathan.shaded.maxmind.geoip2;

import java.io.IOException;
import java.net.InetAddress;

import world.leviathan.shaded.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.CountryResponse;

/**
 * This interface represents providers than can build on data abstracted by a {@link DatabaseReader}
 * and {@link WebServiceClient}.
 *
 * @see DatabaseReader
 * @see WebServiceClient
 */
public interface GeoIp2Provider {

    /**
     * @param ipAddress IPv4 or IPv6 address to lookup. The address can belong to any country.
     * @return A CountryResponse for the requested IP address.
     * @throws GeoIp2Exception if there is an error looking up the IP
     * @throws IOException in the case of a network error.
     */
    CountryResponse country(InetAddress ipAddress) throws IOException, GeoIp2Exception;

    /**
     * @param ipAddress IPv4 or IPv6 address to lookup. The address can belong to any city.
     * @return A CityResponse for the requested IP address.
     * @throws GeoIp2Exception if there is an error looking up the IP
     * @throws IOException in the case of a network error.
     */
    CityResponse city(InetAddress ipAddress) throws IOException, GeoIp2Exception;
}
