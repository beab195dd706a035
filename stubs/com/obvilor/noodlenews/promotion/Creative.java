// Stand-in for the NoodleNews cross-promotion SDK (an ad service, not fetched): one promotion.
package com.obvilor.noodlenews.promotion;

public class Creative {
}
