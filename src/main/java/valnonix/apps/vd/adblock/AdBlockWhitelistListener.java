package valnonix.apps.vd.adblock;

import java.util.List;

import valnonix.apps.libcommon.adblock.storage2.DomainListStore;
import valnonix.apps.vd.database.DaoFactory;

/**
 * Whitelist and blacklist storage; both lists share the one whitelist DAO.
 */
public final class AdBlockWhitelistListener implements DomainListStore
{

	@Override
	public final void addWhitelist(String value)
	{
		DaoFactory.getAdblockWhitelistDao().addWhitelist(value);
	}

	@Override
	public final List<String> getWhitelist()
	{
		return DaoFactory.getAdblockWhitelistDao().getWhitelist();
	}

	@Override
	public final List<String> getBlacklist()
	{
		return DaoFactory.getAdblockWhitelistDao().getBlacklist();
	}

	@Override
	public final void addBlacklist(String value)
	{
		DaoFactory.getAdblockWhitelistDao().addBlacklist(value);
	}
}
