/*
 * Keeps the list of ad-block whitelisted hosts for the library's WhitelistStore interface.
 */
package valnonix.apps.vd.adblock;

import java.util.List;

import valnonix.apps.libcommon.adblock.storage.WhitelistStore;
import valnonix.apps.vd.database.DaoFactory;

/**
 * Whitelist storage; every call goes straight to the whitelist DAO.
 */
public final class AdBlockWhitelistStore implements WhitelistStore
{

	@Override
	public final void addHost(String value)
	{
		DaoFactory.getAdblockWhitelistDao().add(value);
	}

	@Override
	public final List<String> getHosts()
	{
		return DaoFactory.getAdblockWhitelistDao().getUrls();
	}

	/**
	 * Two read views come from the DAO: this one returns its normalized URLs, while getHosts
	 * returns the URLs as stored.
	 */
	@Override
	public final List<String> getNormalizedHosts()
	{
		return DaoFactory.getAdblockWhitelistDao().getNormalizedUrls();
	}

	@Override
	public final void removeHost(String value)
	{
		DaoFactory.getAdblockWhitelistDao().remove(value);
	}
}
