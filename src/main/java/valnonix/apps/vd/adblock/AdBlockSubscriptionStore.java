/*
 * Stores ad-block filter subscriptions for the library's SubscriptionStore. Each method asks
 * DaoFactory for the subscription DAO on every call and forwards its arguments unchanged. Some
 * names differ between the interface and the DAO: setHomepage calls setAttribution, saveFilterList
 * calls refresh, and setRedirectUrl calls setUrl. Results such as count, existence and the list of
 * entries come straight from the DAO.
 */
package valnonix.apps.vd.adblock;

import java.util.List;

import valnonix.apps.libcommon.adblock.storage.AdblockEntry;
import valnonix.apps.libcommon.adblock.storage.SubscriptionStore;
import valnonix.apps.vd.database.DaoFactory;

public final class AdBlockSubscriptionStore implements SubscriptionStore
{

	@Override
	public final void addSubscription(AdblockEntry entry)
	{
		DaoFactory.getAdblockSubscriptionDao().add(entry);
	}

	@Override
	public final void setRedirectUrl(AdblockEntry entry, String url)
	{
		DaoFactory.getAdblockSubscriptionDao().setUrl(entry, url);
	}

	/**
	 * The label given as the homepage is stored through the DAO's attribution field.
	 */
	@Override
	public final void setHomepage(AdblockEntry entry, String label)
	{
		DaoFactory.getAdblockSubscriptionDao().setAttribution(entry, label);
	}

	@Override
	public final void saveFilterList(AdblockEntry entry, String value)
	{
		// The downloaded filter text is handed to the DAO's refresh along with the entry it
		// belongs to.
		DaoFactory.getAdblockSubscriptionDao().refresh(entry, value);
	}

	@Override
	public final void setExpiration(AdblockEntry entry, long time)
	{
		DaoFactory.getAdblockSubscriptionDao().setExpireTime(entry, time);
	}

	@Override
	public final int getSubscriptionCount()
	{
		return DaoFactory.getAdblockSubscriptionDao().count();
	}

	@Override
	public final boolean isSubscribed(String engineUrl)
	{
		return DaoFactory.getAdblockSubscriptionDao().exists(engineUrl);
	}

	@Override
	public final List<AdblockEntry> getSubscriptions()
	{
		return DaoFactory.getAdblockSubscriptionDao().getAll();
	}

	@Override
	public final void removeSubscription(AdblockEntry entry)
	{
		DaoFactory.getAdblockSubscriptionDao().remove(entry);
	}
}
