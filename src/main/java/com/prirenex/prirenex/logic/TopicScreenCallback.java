/*
 * Receives topic, header and subcategory row clicks from TopicAdapter and SubcategoryAdapter.
 */
package com.prirenex.prirenex.logic;

public interface TopicScreenCallback {
    void topicSelected(Topic t);

    void browseSubcategories();

    void subcategorySelected(String cat);
}
