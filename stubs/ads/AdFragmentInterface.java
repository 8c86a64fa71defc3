package ads;

/**
 * Stand-in for the ad service's banner module (the ad network cannot be had here): a screen holds
 * an ad fragment through this interface and asks it to load a new ad.
 */
public interface AdFragmentInterface {
    void refresh();
}
