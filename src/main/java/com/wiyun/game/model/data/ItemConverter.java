package com.wiyun.game.model.data;

import com.wiyun.game.ItemRepository;
import com.wiyun.game.model.Item;

/**
 * Turns an item id of the local item store into the owned item.
 */
public class ItemConverter {
    /**
     * @return the item of the current user with this id, or null when it is not in the store
     */
    public static Item convert(String itemId) {
        return ItemRepository.getItemById(itemId);
    }
}
