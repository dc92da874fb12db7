/*
 * Declares address lookups returning lists directly: provinces, cities by pid, areas by cid.
 */
package net.miralio.service.interfaces;

import java.util.List;

import net.miralio.model.db.AddressInfo;

public interface OtherServices {

	<T> List<AddressInfo> getProvince();

	<T> List<AddressInfo> getCity(String pid);

	<T> List<AddressInfo> getArea(String cid);
}
