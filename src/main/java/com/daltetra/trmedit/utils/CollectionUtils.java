package com.daltetra.trmedit.utils;

import com.daltetra.trmedit.data.model.CodedItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {
    public static <T>  boolean isEmpty(Collection<T> collection){
        return collection == null || collection.size() == 0;
    }
    public static <T>  boolean isInBounds(int position, Collection<T> collection){
        return collection != null && (position >= 0 && position < collection.size());
    }
    public static <T> List<T> getCommonItems(Collection<T> collection1, Collection<T> collection2){
        List<T> commonItems = new ArrayList<>();
        if(isEmpty(collection1)||isEmpty(collection2))
            return commonItems;
        for(T entry : collection1){
            if(collection2.contains(entry))
                commonItems.add(entry);
        }
        return commonItems;
    }

    /**
     * search for item on elements with coded items
     * @param items
     * @param codeToSearch
     */
    public static CodedItem search(List<CodedItem> items, final String codeToSearch){
        for(CodedItem item:items){
            if(item.getCode().equals(codeToSearch))
                return item;
        }//for
        return null;
    }


    /**
     * search for item on elements with coded items and return the position
     * @param items
     * @param codeToSearch
     */
    public static int searchPosition(List<CodedItem> items, final String codeToSearch){
        for(int i=0;i<items.size();i++){
            if(items.get(i).getCode().equals(codeToSearch))
                return i;
        }//for
        return -1;
    }
}
