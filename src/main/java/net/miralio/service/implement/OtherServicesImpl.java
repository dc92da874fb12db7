/*
 * Reads the three levels of AddressInfo records (level 1, 2 and 3) from a separate address.db
 * database; levels 2 and 3 are filtered by the parent id in upid. Each lookup returns null when it
 * fails.
 */
package net.miralio.service.implement;

import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.model.db.AddressInfo;
import net.miralio.service.interfaces.OtherServices;

public class OtherServicesImpl implements OtherServices {
	private MApplication mApp;
	private static OtherServicesImpl services;

	private OtherServicesImpl(MApplication mApp) {
		this.mApp = mApp;
	}

	/**
	 * Lazily created single instance; the first caller's MApplication is kept.
	 */
	public static OtherServicesImpl instances(MApplication mApp) {
		if (services == null) {
			services = new OtherServicesImpl(mApp);
		}
		return services;
	}

	@Override
	public <T> List<AddressInfo> getProvince() {
		List<AddressInfo> list_data = null;
		try {
			FinalDb db = FinalDb.create(mApp, "address.db");
			list_data = db.findAllByWhere(AddressInfo.class, " level=1");
		} catch (Exception e) {
		}
		return list_data;
	}

	@Override
	public <T> List<AddressInfo> getCity(String uid) {
		List<AddressInfo> list_data = null;
		try {
			FinalDb db = FinalDb.create(mApp, "address.db");
			// uid is trimmed and parsed as a long, so " 12 " gives upid=12; a null or non-numeric
			// value throws, the empty catch swallows it, and null is returned.
			list_data = db.findAllByWhere(AddressInfo.class, " level=2 and upid=" + Long.parseLong(uid.trim()));
		} catch (Exception e) {
		}
		return list_data;
	}

	@Override
	public <T> List<AddressInfo> getArea(String uid) {
		List<AddressInfo> list_data = null;
		try {
			FinalDb db = FinalDb.create(mApp, "address.db");
			list_data = db.findAllByWhere(AddressInfo.class, " level=3 and upid=" + Long.parseLong(uid.trim()));
		} catch (Exception e) {
		}
		return list_data;
	}
}
