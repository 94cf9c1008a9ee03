/*
 * Serializable record of one topic: name, description, timestamps kept as strings, availability
 * counts, payout range, subcategory and partner details. No field can change after construction,
 * because there are only getters. Identity is the numeric id alone: equals and hashCode ignore
 * every other field. Two Topic objects with the same id but different names therefore count as the
 * same entry in hash maps and in list lookups.
 */
package com.prirenex.prirenex.logic;

import java.io.Serializable;

public class Topic implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String createdAt;
    private String description;
    private int domainId;
    private int duration;
    private int numAvailable;
    private int numTaken;
    private int payoutMax;
    private int payoutMin;
    private boolean published;
    private String subcategory;
    private String tagCollection;
    private boolean taken;
    private String updatedAt;
    private boolean useDefaultDescription;
    private int videoCategoryId;
    private String partnerIconUrl;
    private String partnerId;
    private String partnerName;

    /**
     * The parameter order differs from the field order: subcategory comes after videoCategoryId
     * and before the three partner values. Positional calls must follow this signature, not the
     * field list.
     */
    public Topic(int id, String name, String createdAt, String description, int domainId, int duration,
                 int numAvailable, int numTaken, int payoutMax, int payoutMin, boolean published,
                 String tagCollection, boolean taken, String updatedAt, boolean useDefaultDescription,
                 int videoCategoryId, String subcategory, String partnerIconURL, String partnerId, String partnerName) {
        this.id = id;
        this.name = name;
        this.createdAt = createdAt;
        this.description = description;
        this.domainId = domainId;
        this.duration = duration;
        this.numAvailable = numAvailable;
        this.numTaken = numTaken;
        this.payoutMax = payoutMax;
        this.payoutMin = payoutMin;
        this.published = published;
        this.subcategory = subcategory;
        this.tagCollection = tagCollection;
        this.taken = taken;
        this.updatedAt = updatedAt;
        this.useDefaultDescription = useDefaultDescription;
        this.videoCategoryId = videoCategoryId;
        this.partnerIconUrl = partnerIconURL;
        this.partnerId = partnerId;
        this.partnerName = partnerName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public int getDomainId() {
        return domainId;
    }

    public int getDuration() {
        return duration;
    }

    public int getNumAvailable() {
        return numAvailable;
    }

    public int getNumTaken() {
        return numTaken;
    }

    public int getPayoutMax() {
        return payoutMax;
    }

    public int getPayoutMin() {
        return payoutMin;
    }

    public boolean isPublished() {
        return published;
    }

    public String getTagCollection() {
        return tagCollection;
    }

    public boolean isTaken() {
        return taken;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean isUseDefaultDescription() {
        return useDefaultDescription;
    }

    public int getVideoCategoryId() {
        return videoCategoryId;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getPartnerIconURL() {
        return partnerIconUrl;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerName() {
        return partnerName;
    }

    @Override
    public String toString() {
        // Only the name appears, so two topics with equal names print the same.
        return "Topic [name=" + name + "]";
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which stays consistent with equals comparing only id.
        return id;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (obj == null) return false;
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a Topic, even with the same id.
        if (getClass() != obj.getClass()) return false;
        Topic other = (Topic) obj;
        if (id != other.id)
            return false;

        return true;
    }
}
