package valnonix.apps.vd.adblock;

import java.util.List;

import valnonix.apps.libcommon.adblock.storage2.AdblockEntry;
import valnonix.apps.libcommon.adblock.storage2.AdblockRuleStore;
import valnonix.apps.vd.database.DaoFactory;

/**
 * Subscription storage for the ad-block filter; every call goes straight to the subscription DAO.
 */
public final class AdBlockRuleListener implements AdblockRuleStore
{

	@Override
	public final void add(AdblockEntry entry)
	{
		DaoFactory.getAdblockSubscriptionDao().add(entry);
	}

	@Override
	public final void setUrl(AdblockEntry entry, String url)
	{
		DaoFactory.getAdblockSubscriptionDao().setUrl(entry, url);
	}

	@Override
	public final void setLabel(AdblockEntry entry, String label)
	{
		DaoFactory.getAdblockSubscriptionDao().setLabel(entry, label);
	}

	@Override
	public final void setSource(AdblockEntry entry, String value)
	{
		DaoFactory.getAdblockSubscriptionDao().setSource(entry, value);
	}

	@Override
	public final void setAddedAt(AdblockEntry entry, long time)
	{
		DaoFactory.getAdblockSubscriptionDao().setAddedAt(entry, time);
	}

	@Override
	public final int count()
	{
		return DaoFactory.getAdblockSubscriptionDao().count();
	}

	@Override
	public final boolean contains(String engineUrl)
	{
		return DaoFactory.getAdblockSubscriptionDao().contains(engineUrl);
	}

	@Override
	public final List<AdblockEntry> getAll()
	{
		return DaoFactory.getAdblockSubscriptionDao().getAll();
	}

	@Override
	public final void remove(AdblockEntry entry)
	{
		DaoFactory.getAdblockSubscriptionDao().remove(entry);
	}
}
