/*
 * Defines the contact messages as protocol buffer lite classes. A Contact has singular guid, luid,
 * version, deleted and name fields, plus one repeated list for each kind of data row; most row
 * classes pair a value with a type enum and a free label. Built messages never change. Each nested
 * Builder collects fields, records in its bitField0_ which ones were set, and buildPartial copies
 * them into a new message. Writing emits only set fields, in field-number order, and caches the
 * byte size. Parsing reads tags until tag 0, appends repeated fields and merges a repeated name.
 * Group stands apart, and GroupMembership refers to a group only by ids and title.
 */
package com.miui.milk.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Protocol buffer lite messages of the first contact format: each contact has one structured
 * name and its other data rows as repeated sub-messages whose types are enums with the contacts
 * provider's type numbers.
 */
public final class ContactProtos {
  /**
   * Only holds the nested message classes. The private constructor keeps it from being
   * instantiated.
   */
  private ContactProtos() {
  }

  /**
   * One raw contact with its data rows.
   */
  public static final class Contact extends GeneratedMessageLite {
    /**
     * Caches isInitialized: -1 means not yet computed and 1 means true. Contact has no required
     * fields, so once computed the value is always 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Used by Builder.buildPartial, which assigns every field directly after this call.
     */
    private Contact(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance. Its fields stay null until the static block calls
     * initFields.
     */
    private Contact(boolean noInit) {}

    /**
     * One shared instance with every field at its default and no has-bit set. Builder.mergeFrom
     * checks for it by identity and returns at once.
     */
    private static final Contact defaultInstance;
    public static Contact getDefaultInstance() {
      return defaultInstance;
    }

    public Contact getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits of the singular fields: 0x01 guid, 0x02 luid, 0x04 version, 0x08 deleted, 0x10
     * name. Repeated fields have no bit here; they count as present when their list is not empty.
     */
    private int bitField0_;
    /**
     * Holds either a String or the ByteString read from the wire. getGuid and getGuidBytes convert
     * on demand and store the converted form back in this field.
     */
    private Object guid_;
    public boolean hasGuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * A parsed field starts as a ByteString. The decoded String replaces it only when the bytes
     * are valid UTF-8. Invalid bytes stay as they arrived, so getGuidBytes can write them back
     * unchanged, and every getGuid call on them decodes again.
     */
    public String getGuid() {
      Object ref = guid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          guid_ = s;
        }
        return s;
      }
    }
    /**
     * The reverse of getGuid: encodes a String once and keeps the ByteString, so later sizing and
     * writing do not encode again. After this, the next getGuid decodes the bytes again.
     */
    private ByteString getGuidBytes() {
      Object ref = guid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        guid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 2, with the same String-or-ByteString caching as guid_ under has-bit 0x02.
     */
    private Object luid_;
    public boolean hasLuid() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getLuid() {
      Object ref = luid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          luid_ = s;
        }
        return s;
      }
    }
    private ByteString getLuidBytes() {
      Object ref = luid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        luid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * A plain int32, field 3, under has-bit 0x04. When unset, getVersion returns 0 and nothing is
     * written.
     */
    private int version_;
    public boolean hasVersion() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public int getVersion() {
      return version_;
    }

    /**
     * An int32, field 4, under has-bit 0x08. An unset value reads as 0, the same as an explicit 0,
     * so only hasDeleted tells the two apart.
     */
    private int deleted_;
    public boolean hasDeleted() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getDeleted() {
      return deleted_;
    }

    /**
     * Never null: initFields and the builder both start it at Name's default instance. A contact
     * without a name therefore returns an empty Name with no has-bits.
     */
    private Name name_;
    public boolean hasName() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public Name getName() {
      return name_;
    }

    /**
     * Repeated field 6. In a built message this is either the shared empty list or a list the
     * builder wrapped unmodifiable, so it cannot be changed through getNicknameList.
     */
    private List<Nickname> nickname_;
    public List<Nickname> getNicknameList() {
      return nickname_;
    }
    public int getNicknameCount() {
      return nickname_.size();
    }
    public Nickname getNickname(int index) {
      return nickname_.get(index);
    }

    /**
     * Repeated field 7. The list rules of nickname_ apply to this and to every repeated field
     * below.
     */
    private List<Phone> phone_;
    public List<Phone> getPhoneList() {
      return phone_;
    }
    public int getPhoneCount() {
      return phone_.size();
    }
    public Phone getPhone(int index) {
      return phone_.get(index);
    }

    private List<Email> email_;
    public List<Email> getEmailList() {
      return email_;
    }
    public int getEmailCount() {
      return email_.size();
    }
    public Email getEmail(int index) {
      return email_.get(index);
    }

    /**
     * Repeated field 9. Each element is a whole Im message with its own type and protocol enums.
     */
    private List<Im> im_;
    public List<Im> getImList() {
      return im_;
    }
    public int getImCount() {
      return im_.size();
    }
    public Im getIm(int index) {
      return im_.get(index);
    }

    /**
     * Repeated field 10. Each Photo carries raw image bytes, so this list usually dominates the
     * contact's serialized size.
     */
    private List<Photo> photo_;
    public List<Photo> getPhotoList() {
      return photo_;
    }
    public int getPhotoCount() {
      return photo_.size();
    }
    public Photo getPhoto(int index) {
      return photo_.get(index);
    }

    private List<Organization> organization_;
    public List<Organization> getOrganizationList() {
      return organization_;
    }
    public int getOrganizationCount() {
      return organization_.size();
    }
    public Organization getOrganization(int index) {
      return organization_.get(index);
    }

    private List<Postal> postal_;
    public List<Postal> getPostalList() {
      return postal_;
    }
    public int getPostalCount() {
      return postal_.size();
    }
    public Postal getPostal(int index) {
      return postal_.get(index);
    }

    private List<Event> event_;
    public List<Event> getEventList() {
      return event_;
    }
    public int getEventCount() {
      return event_.size();
    }
    public Event getEvent(int index) {
      return event_.get(index);
    }

    private List<Note> note_;
    public List<Note> getNoteList() {
      return note_;
    }
    public int getNoteCount() {
      return note_.size();
    }
    public Note getNote(int index) {
      return note_.get(index);
    }

    private List<Website> website_;
    public List<Website> getWebsiteList() {
      return website_;
    }
    public int getWebsiteCount() {
      return website_.size();
    }
    public Website getWebsite(int index) {
      return website_.get(index);
    }

    /**
     * Repeated field 16, the last field of the contact. Its elements only name a group by ids and
     * title; Group itself is a separate message.
     */
    private List<GroupMembership> groupMembership_;
    public List<GroupMembership> getGroupMembershipList() {
      return groupMembership_;
    }
    public int getGroupMembershipCount() {
      return groupMembership_.size();
    }
    public GroupMembership getGroupMembership(int index) {
      return groupMembership_.get(index);
    }

    /**
     * Sets the defaults on the default instance: strings start as "", numbers as 0, the name as
     * Name's default and lists as the shared empty list. Getters therefore never return null.
     */
    private void initFields() {
      guid_ = "";
      luid_ = "";
      version_ = 0;
      deleted_ = 0;
      name_ = Name.getDefaultInstance();
      nickname_ = java.util.Collections.emptyList();
      phone_ = java.util.Collections.emptyList();
      email_ = java.util.Collections.emptyList();
      im_ = java.util.Collections.emptyList();
      photo_ = java.util.Collections.emptyList();
      organization_ = java.util.Collections.emptyList();
      postal_ = java.util.Collections.emptyList();
      event_ = java.util.Collections.emptyList();
      note_ = java.util.Collections.emptyList();
      website_ = java.util.Collections.emptyList();
      groupMembership_ = java.util.Collections.emptyList();
    }
    /**
     * Computed once and cached. With no required fields in this message or its parts, the answer
     * is always true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Calls getSerializedSize first, which also fills every nested message's cached size through
     * computeMessageSize. writeMessage needs those sizes for its length prefixes. Fields go out in
     * field-number order: singular ones only when their has-bit is set, repeated ones once per
     * element.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt32(3, version_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt32(4, deleted_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        // Written only when bit 0x10 is set, even though name_ is never null, so an unset name
        // costs no bytes.
        output.writeMessage(5, name_);
      }
      // Each element becomes its own field-6 record, so a contact with two nicknames writes tag 50
      // twice.
      for (int i = 0; i < nickname_.size(); i++) {
        output.writeMessage(6, nickname_.get(i));
      }
      for (int i = 0; i < phone_.size(); i++) {
        output.writeMessage(7, phone_.get(i));
      }
      for (int i = 0; i < email_.size(); i++) {
        output.writeMessage(8, email_.get(i));
      }
      for (int i = 0; i < im_.size(); i++) {
        output.writeMessage(9, im_.get(i));
      }
      for (int i = 0; i < photo_.size(); i++) {
        output.writeMessage(10, photo_.get(i));
      }
      for (int i = 0; i < organization_.size(); i++) {
        output.writeMessage(11, organization_.get(i));
      }
      for (int i = 0; i < postal_.size(); i++) {
        output.writeMessage(12, postal_.get(i));
      }
      for (int i = 0; i < event_.size(); i++) {
        output.writeMessage(13, event_.get(i));
      }
      for (int i = 0; i < note_.size(); i++) {
        output.writeMessage(14, note_.get(i));
      }
      for (int i = 0; i < website_.size(); i++) {
        output.writeMessage(15, website_.get(i));
      }
      for (int i = 0; i < groupMembership_.size(); i++) {
        // Field 16's tag, 16<<3|2 = 130, is the first in this message that takes two bytes as a
        // varint, 0x82 0x01, so each group membership costs one byte more than the other rows.
        output.writeMessage(16, groupMembership_.get(i));
      }
    }

    /**
     * -1 means not computed yet. The cache stays valid because a built message never changes; it
     * is filled on the first call.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Sums the encoded size of each present field. For a guid of "ab" alone: one tag byte, one
     * length byte and two data bytes, 4 in all.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        // An int32 is written as a varint: version 300 takes one tag byte plus two value bytes, 3
        // in all. A negative value takes ten value bytes.
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(3, version_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(4, deleted_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        // computeMessageSize adds the tag, a length prefix and the name's own getSerializedSize,
        // which the name caches in turn.
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(5, name_);
      }
      // Every element adds its own tag, length prefix and body. Three nicknames of body size 4
      // cost 3 × (1 + 1 + 4) = 18 bytes.
      for (int i = 0; i < nickname_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(6, nickname_.get(i));
      }
      for (int i = 0; i < phone_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(7, phone_.get(i));
      }
      for (int i = 0; i < email_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(8, email_.get(i));
      }
      for (int i = 0; i < im_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(9, im_.get(i));
      }
      for (int i = 0; i < photo_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(10, photo_.get(i));
      }
      for (int i = 0; i < organization_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(11, organization_.get(i));
      }
      for (int i = 0; i < postal_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(12, postal_.get(i));
      }
      for (int i = 0; i < event_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(13, event_.get(i));
      }
      for (int i = 0; i < note_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(14, note_.get(i));
      }
      for (int i = 0; i < website_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(15, website_.get(i));
      }
      for (int i = 0; i < groupMembership_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(16, groupMembership_.get(i));
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Java serialization calls this method. Delegating leaves the choice of serialized form to
     * GeneratedMessageLite.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * A new builder starts empty. newBuilder(prototype) copies a message's set fields and lists in
     * through mergeFrom.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Contact prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Returns a builder preloaded with this message. Building from it gives a separate message;
     * this one is never changed.
     */
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Contact, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets every field to its default and clears its bit. For a repeated field, clearing the
       * bit also marks the shared empty list as not owned, so the next add copies it into a new
       * ArrayList.
       */
      public Builder clear() {
        super.clear();
        guid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        luid_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        version_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        deleted_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        name_ = Name.getDefaultInstance();
        bitField0_ = (bitField0_ & ~0x00000010);
        nickname_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000020);
        phone_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000040);
        email_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000080);
        im_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000100);
        photo_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000200);
        organization_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000400);
        postal_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000800);
        event_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00001000);
        note_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00002000);
        website_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00004000);
        groupMembership_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00008000);
        return this;
      }

      /**
       * Builds first, then merges into a fresh builder. buildPartial has also cleared this
       * builder's list ownership bits, so the clone and the original share the lists read-only and
       * each copies before its next add.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Contact getDefaultInstanceForType() {
        return Contact.getDefaultInstance();
      }

      /**
       * isInitialized always returns true here, so build never throws and gives the same result as
       * buildPartial.
       */
      public Contact build() {
        Contact result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the singular has-bits, 0x01 to 0x10, into the message and assigns every field.
       * Repeated lists are handed over rather than copied. An owned list is first wrapped
       * unmodifiable and its bit cleared, so message and builder share it read-only and the
       * builder's next add copies it. Example: two addPhone calls, build, then a third addPhone;
       * the built contact still has two phones.
       */
      public Contact buildPartial() {
        Contact result = new Contact(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.guid_ = guid_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.luid_ = luid_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.version_ = version_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.deleted_ = deleted_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.name_ = name_;
        // Bit 0x20 here means the builder owns nickname_ as a mutable ArrayList. That bit never
        // reaches the message, whose bitField0_ only carries singular has-bits.
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          nickname_ = java.util.Collections.unmodifiableList(nickname_);
          bitField0_ = (bitField0_ & ~0x00000020);
        }
        result.nickname_ = nickname_;
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
          phone_ = java.util.Collections.unmodifiableList(phone_);
          bitField0_ = (bitField0_ & ~0x00000040);
        }
        result.phone_ = phone_;
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
          email_ = java.util.Collections.unmodifiableList(email_);
          bitField0_ = (bitField0_ & ~0x00000080);
        }
        result.email_ = email_;
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
          im_ = java.util.Collections.unmodifiableList(im_);
          bitField0_ = (bitField0_ & ~0x00000100);
        }
        result.im_ = im_;
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
          photo_ = java.util.Collections.unmodifiableList(photo_);
          bitField0_ = (bitField0_ & ~0x00000200);
        }
        result.photo_ = photo_;
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
          organization_ = java.util.Collections.unmodifiableList(organization_);
          bitField0_ = (bitField0_ & ~0x00000400);
        }
        result.organization_ = organization_;
        if (((bitField0_ & 0x00000800) == 0x00000800)) {
          postal_ = java.util.Collections.unmodifiableList(postal_);
          bitField0_ = (bitField0_ & ~0x00000800);
        }
        result.postal_ = postal_;
        if (((bitField0_ & 0x00001000) == 0x00001000)) {
          event_ = java.util.Collections.unmodifiableList(event_);
          bitField0_ = (bitField0_ & ~0x00001000);
        }
        result.event_ = event_;
        if (((bitField0_ & 0x00002000) == 0x00002000)) {
          note_ = java.util.Collections.unmodifiableList(note_);
          bitField0_ = (bitField0_ & ~0x00002000);
        }
        result.note_ = note_;
        if (((bitField0_ & 0x00004000) == 0x00004000)) {
          website_ = java.util.Collections.unmodifiableList(website_);
          bitField0_ = (bitField0_ & ~0x00004000);
        }
        result.website_ = website_;
        if (((bitField0_ & 0x00008000) == 0x00008000)) {
          groupMembership_ = java.util.Collections.unmodifiableList(groupMembership_);
          bitField0_ = (bitField0_ & ~0x00008000);
        }
        result.groupMembership_ = groupMembership_;
        // Sets the message's bits to exactly the singular bits found above; ownership bits of the
        // repeated fields never appear in the result.
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Merges another contact in. Set singular fields overwrite these ones, the name merges field
       * by field, and repeated lists are appended to the current ones. Example: a builder with one
       * phone merged with a contact holding two phones ends with three, its own phone first.
       */
      public Builder mergeFrom(Contact other) {
        // An identity check only. A separately built empty contact is still walked, which changes
        // nothing because none of its fields are set.
        if (other == Contact.getDefaultInstance()) return this;
        if (other.hasGuid()) {
          setGuid(other.getGuid());
        }
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasVersion()) {
          setVersion(other.getVersion());
        }
        if (other.hasDeleted()) {
          setDeleted(other.getDeleted());
        }
        if (other.hasName()) {
          // Unlike the scalars, the name is combined through mergeName, so a given name set here
          // survives when other only sets a family name.
          mergeName(other.getName());
        }
        if (!other.nickname_.isEmpty()) {
          // When the builder's list is empty, it adopts other's list, which is already
          // unmodifiable, and clears its ownership bit so a later add copies it first. Otherwise
          // it makes its own list mutable and appends.
          if (nickname_.isEmpty()) {
            nickname_ = other.nickname_;
            bitField0_ = (bitField0_ & ~0x00000020);
          } else {
            ensureNicknameIsMutable();
            nickname_.addAll(other.nickname_);
          }

        }
        if (!other.phone_.isEmpty()) {
          if (phone_.isEmpty()) {
            phone_ = other.phone_;
            bitField0_ = (bitField0_ & ~0x00000040);
          } else {
            ensurePhoneIsMutable();
            phone_.addAll(other.phone_);
          }

        }
        if (!other.email_.isEmpty()) {
          if (email_.isEmpty()) {
            email_ = other.email_;
            bitField0_ = (bitField0_ & ~0x00000080);
          } else {
            ensureEmailIsMutable();
            email_.addAll(other.email_);
          }

        }
        if (!other.im_.isEmpty()) {
          if (im_.isEmpty()) {
            im_ = other.im_;
            bitField0_ = (bitField0_ & ~0x00000100);
          } else {
            ensureImIsMutable();
            im_.addAll(other.im_);
          }

        }
        if (!other.photo_.isEmpty()) {
          if (photo_.isEmpty()) {
            photo_ = other.photo_;
            bitField0_ = (bitField0_ & ~0x00000200);
          } else {
            ensurePhotoIsMutable();
            photo_.addAll(other.photo_);
          }

        }
        if (!other.organization_.isEmpty()) {
          if (organization_.isEmpty()) {
            organization_ = other.organization_;
            bitField0_ = (bitField0_ & ~0x00000400);
          } else {
            ensureOrganizationIsMutable();
            organization_.addAll(other.organization_);
          }

        }
        if (!other.postal_.isEmpty()) {
          if (postal_.isEmpty()) {
            postal_ = other.postal_;
            bitField0_ = (bitField0_ & ~0x00000800);
          } else {
            ensurePostalIsMutable();
            postal_.addAll(other.postal_);
          }

        }
        if (!other.event_.isEmpty()) {
          if (event_.isEmpty()) {
            event_ = other.event_;
            bitField0_ = (bitField0_ & ~0x00001000);
          } else {
            ensureEventIsMutable();
            event_.addAll(other.event_);
          }

        }
        if (!other.note_.isEmpty()) {
          if (note_.isEmpty()) {
            note_ = other.note_;
            bitField0_ = (bitField0_ & ~0x00002000);
          } else {
            ensureNoteIsMutable();
            note_.addAll(other.note_);
          }

        }
        if (!other.website_.isEmpty()) {
          if (website_.isEmpty()) {
            website_ = other.website_;
            bitField0_ = (bitField0_ & ~0x00004000);
          } else {
            ensureWebsiteIsMutable();
            website_.addAll(other.website_);
          }

        }
        if (!other.groupMembership_.isEmpty()) {
          if (groupMembership_.isEmpty()) {
            groupMembership_ = other.groupMembership_;
            bitField0_ = (bitField0_ & ~0x00008000);
          } else {
            ensureGroupMembershipIsMutable();
            groupMembership_.addAll(other.groupMembership_);
          }

        }
        return this;
      }

      /**
       * Always true, because no field in this message or its parts is required.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tag after tag until tag 0. A tag packs the field number and wire type as number<<3 |
       * type, so 10 is field 1 as length-delimited bytes and 24 is field 3 as a varint. Tags
       * without a case go to parseUnknownField, and a false result ends the loop as tag 0 does. A
       * singular field seen twice keeps its last value, except the name, which merges.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                // readTag returns 0 at the end of the input, which includes the end of a nested
                // message's length, so this is the normal way out.
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  // Stored as raw bytes and decoded to a String only when a getter asks for it.
                  guid_ = input.readBytes();
                  break;
                }
                case 18: {
                  bitField0_ |= 0x00000002;
                  luid_ = input.readBytes();
                  break;
                }
                // Tag 24 is 3<<3|0: field 3 as a varint.
                case 24: {
                  bitField0_ |= 0x00000004;
                  version_ = input.readInt32();
                  break;
                }
                case 32: {
                  bitField0_ |= 0x00000008;
                  deleted_ = input.readInt32();
                  break;
                }
                case 42: {
                  // Field 5 may appear more than once. The earlier name is merged with the new
                  // one, not replaced, as protocol buffer parsing does for singular message
                  // fields.
                  Name.Builder subBuilder = Name.newBuilder();
                  if (hasName()) {
                    subBuilder.mergeFrom(getName());
                  }
                  input.readMessage(subBuilder, extensionRegistry);
                  // setName also sets has-bit 0x10, so even an empty nested name marks the field
                  // present.
                  setName(subBuilder.buildPartial());
                  break;
                }
                case 50: {
                  // Every field-6 record adds one element. buildPartial is enough here because a
                  // nickname has no required fields to check.
                  Nickname.Builder subBuilder = Nickname.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addNickname(subBuilder.buildPartial());
                  break;
                }
                case 58: {
                  Phone.Builder subBuilder = Phone.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addPhone(subBuilder.buildPartial());
                  break;
                }
                case 66: {
                  Email.Builder subBuilder = Email.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addEmail(subBuilder.buildPartial());
                  break;
                }
                case 74: {
                  Im.Builder subBuilder = Im.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addIm(subBuilder.buildPartial());
                  break;
                }
                case 82: {
                  Photo.Builder subBuilder = Photo.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addPhoto(subBuilder.buildPartial());
                  break;
                }
                case 90: {
                  Organization.Builder subBuilder = Organization.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addOrganization(subBuilder.buildPartial());
                  break;
                }
                case 98: {
                  Postal.Builder subBuilder = Postal.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addPostal(subBuilder.buildPartial());
                  break;
                }
                case 106: {
                  Event.Builder subBuilder = Event.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addEvent(subBuilder.buildPartial());
                  break;
                }
                case 114: {
                  Note.Builder subBuilder = Note.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addNote(subBuilder.buildPartial());
                  break;
                }
                case 122: {
                  Website.Builder subBuilder = Website.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addWebsite(subBuilder.buildPartial());
                  break;
                }
                // Tag 130 is field 16 with wire type 2; it is the only case label in this switch
                // above 127.
                case 130: {
                  GroupMembership.Builder subBuilder = GroupMembership.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addGroupMembership(subBuilder.buildPartial());
                  break;
                }
              }
            }
      }

      /**
       * The builder's bits: 0x01 to 0x10 are has-bits of the singular fields. 0x20 to 0x8000 mark
       * that the matching repeated list is the builder's own ArrayList and may be changed in
       * place: nickname 0x20, phone 0x40, email 0x80, im 0x100, photo 0x200, organization 0x400,
       * postal 0x800, event 0x1000, note 0x2000, website 0x4000, group membership 0x8000.
       */
      private int bitField0_;

      private Object guid_ = "";
      public boolean hasGuid() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Unlike the message getter, the builder decodes and stores the String unconditionally.
       * After this call the builder holds the decoded text, and a later build writes that text's
       * UTF-8 encoding rather than the bytes first parsed.
       */
      public String getGuid() {
        Object ref = guid_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          guid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws NullPointerException. Any String, even "", sets has-bit 0x01 and gets written
       * out; only clear() resets it, and clear() resets the whole builder.
       */
      public Builder setGuid(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        guid_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private Object luid_ = "";
      public boolean hasLuid() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public String getLuid() {
        Object ref = luid_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          luid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLuid(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        luid_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private int version_ = 0;
      public boolean hasVersion() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getVersion() {
        return version_;
      }
      /**
       * No range check: any int, including a negative one, is stored and marked present.
       */
      public Builder setVersion(int value) {
        version_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private int deleted_ = 0;
      public boolean hasDeleted() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getDeleted() {
        return deleted_;
      }
      public Builder setDeleted(int value) {
        deleted_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private Name name_ = Name.getDefaultInstance();
      public boolean hasName() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public Name getName() {
        return name_;
      }
      public Builder setName(Name value) {
        if (value == null) {
          throw new NullPointerException();
        }
        name_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }
      /**
       * Builds the given builder at once, so later changes to that builder do not reach this
       * contact.
       */
      public Builder setName(
          Name.Builder builderForValue) {
        name_ = builderForValue.build();

        bitField0_ |= 0x00000010;
        return this;
      }
      /**
       * Example: the current name has given name "Ann" and other has family name "Lee"; the result
       * holds both. When no name is set yet, or the name is still the default instance, other
       * replaces it outright.
       */
      public Builder mergeName(Name value) {
        if (((bitField0_ & 0x00000010) == 0x00000010) &&
            name_ != Name.getDefaultInstance()) {
          name_ =
            Name.newBuilder(name_).mergeFrom(value).buildPartial();
        } else {
          name_ = value;
        }

        bitField0_ |= 0x00000010;
        return this;
      }

      private List<Nickname> nickname_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write. While the bit is clear, the list may be the shared empty list, a list
       * adopted in mergeFrom, or one frozen by buildPartial, so it is copied into a new ArrayList
       * and marked owned. Later calls find the bit set and do nothing.
       */
      private void ensureNicknameIsMutable() {
        if (!((bitField0_ & 0x00000020) == 0x00000020)) {
          nickname_ = new ArrayList<Nickname>(nickname_);
          bitField0_ |= 0x00000020;
         }
      }
      /**
       * A read-only view, not a copy. It wraps whichever list the builder holds at the time of the
       * call, so it does not follow a later copy-on-write.
       */
      public List<Nickname> getNicknameList() {
        return java.util.Collections.unmodifiableList(nickname_);
      }
      public int getNicknameCount() {
        return nickname_.size();
      }
      public Nickname getNickname(int index) {
        return nickname_.get(index);
      }
      /**
       * Null is refused before the list is touched, so a failed call leaves the builder unchanged.
       */
      public Builder addNickname(Nickname value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureNicknameIsMutable();
        nickname_.add(value);

        return this;
      }
      /**
       * Builds the nickname builder now; later changes to it are not seen here.
       */
      public Builder addNickname(
          Nickname.Builder builderForValue) {
        ensureNicknameIsMutable();
        nickname_.add(builderForValue.build());

        return this;
      }

      private List<Phone> phone_ = java.util.Collections.emptyList();
      /**
       * Bit 0x40 marks phone_ as owned, with the same copy-on-write as nicknames.
       */
      private void ensurePhoneIsMutable() {
        if (!((bitField0_ & 0x00000040) == 0x00000040)) {
          phone_ = new ArrayList<Phone>(phone_);
          bitField0_ |= 0x00000040;
         }
      }
      public List<Phone> getPhoneList() {
        return java.util.Collections.unmodifiableList(phone_);
      }
      public int getPhoneCount() {
        return phone_.size();
      }
      public Phone getPhone(int index) {
        return phone_.get(index);
      }
      /**
       * Appends in call order, and writeTo keeps that order, so the first phone added is the first
       * phone parsed back.
       */
      public Builder addPhone(Phone value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePhoneIsMutable();
        phone_.add(value);

        return this;
      }
      public Builder addPhone(
          Phone.Builder builderForValue) {
        ensurePhoneIsMutable();
        phone_.add(builderForValue.build());

        return this;
      }

      private List<Email> email_ = java.util.Collections.emptyList();
      /**
       * Bit 0x80 marks email_ as owned.
       */
      private void ensureEmailIsMutable() {
        if (!((bitField0_ & 0x00000080) == 0x00000080)) {
          email_ = new ArrayList<Email>(email_);
          bitField0_ |= 0x00000080;
         }
      }
      public List<Email> getEmailList() {
        return java.util.Collections.unmodifiableList(email_);
      }
      public int getEmailCount() {
        return email_.size();
      }
      public Email getEmail(int index) {
        return email_.get(index);
      }
      public Builder addEmail(Email value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureEmailIsMutable();
        email_.add(value);

        return this;
      }
      public Builder addEmail(
          Email.Builder builderForValue) {
        ensureEmailIsMutable();
        email_.add(builderForValue.build());

        return this;
      }

      private List<Im> im_ = java.util.Collections.emptyList();
      /**
       * Bit 0x100 marks im_ as owned.
       */
      private void ensureImIsMutable() {
        if (!((bitField0_ & 0x00000100) == 0x00000100)) {
          im_ = new ArrayList<Im>(im_);
          bitField0_ |= 0x00000100;
         }
      }
      public List<Im> getImList() {
        return java.util.Collections.unmodifiableList(im_);
      }
      public int getImCount() {
        return im_.size();
      }
      public Im getIm(int index) {
        return im_.get(index);
      }
      public Builder addIm(Im value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureImIsMutable();
        im_.add(value);

        return this;
      }
      public Builder addIm(
          Im.Builder builderForValue) {
        ensureImIsMutable();
        im_.add(builderForValue.build());

        return this;
      }

      private List<Photo> photo_ = java.util.Collections.emptyList();
      /**
       * Bit 0x200 marks photo_ as owned. Copying the list copies only references, not the image
       * bytes.
       */
      private void ensurePhotoIsMutable() {
        if (!((bitField0_ & 0x00000200) == 0x00000200)) {
          photo_ = new ArrayList<Photo>(photo_);
          bitField0_ |= 0x00000200;
         }
      }
      public List<Photo> getPhotoList() {
        return java.util.Collections.unmodifiableList(photo_);
      }
      public int getPhotoCount() {
        return photo_.size();
      }
      public Photo getPhoto(int index) {
        return photo_.get(index);
      }
      public Builder addPhoto(Photo value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePhotoIsMutable();
        photo_.add(value);

        return this;
      }
      public Builder addPhoto(
          Photo.Builder builderForValue) {
        ensurePhotoIsMutable();
        photo_.add(builderForValue.build());

        return this;
      }

      private List<Organization> organization_ = java.util.Collections.emptyList();
      /**
       * Bit 0x400 marks organization_ as owned.
       */
      private void ensureOrganizationIsMutable() {
        if (!((bitField0_ & 0x00000400) == 0x00000400)) {
          organization_ = new ArrayList<Organization>(organization_);
          bitField0_ |= 0x00000400;
         }
      }
      public List<Organization> getOrganizationList() {
        return java.util.Collections.unmodifiableList(organization_);
      }
      public int getOrganizationCount() {
        return organization_.size();
      }
      public Organization getOrganization(int index) {
        return organization_.get(index);
      }
      public Builder addOrganization(Organization value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureOrganizationIsMutable();
        organization_.add(value);

        return this;
      }
      public Builder addOrganization(
          Organization.Builder builderForValue) {
        ensureOrganizationIsMutable();
        organization_.add(builderForValue.build());

        return this;
      }

      private List<Postal> postal_ = java.util.Collections.emptyList();
      /**
       * Bit 0x800 marks postal_ as owned.
       */
      private void ensurePostalIsMutable() {
        if (!((bitField0_ & 0x00000800) == 0x00000800)) {
          postal_ = new ArrayList<Postal>(postal_);
          bitField0_ |= 0x00000800;
         }
      }
      public List<Postal> getPostalList() {
        return java.util.Collections.unmodifiableList(postal_);
      }
      public int getPostalCount() {
        return postal_.size();
      }
      public Postal getPostal(int index) {
        return postal_.get(index);
      }
      public Builder addPostal(Postal value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePostalIsMutable();
        postal_.add(value);

        return this;
      }
      public Builder addPostal(
          Postal.Builder builderForValue) {
        ensurePostalIsMutable();
        postal_.add(builderForValue.build());

        return this;
      }

      private List<Event> event_ = java.util.Collections.emptyList();
      /**
       * Bit 0x1000 marks event_ as owned.
       */
      private void ensureEventIsMutable() {
        if (!((bitField0_ & 0x00001000) == 0x00001000)) {
          event_ = new ArrayList<Event>(event_);
          bitField0_ |= 0x00001000;
         }
      }
      public List<Event> getEventList() {
        return java.util.Collections.unmodifiableList(event_);
      }
      public int getEventCount() {
        return event_.size();
      }
      public Event getEvent(int index) {
        return event_.get(index);
      }
      public Builder addEvent(Event value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureEventIsMutable();
        event_.add(value);

        return this;
      }
      public Builder addEvent(
          Event.Builder builderForValue) {
        ensureEventIsMutable();
        event_.add(builderForValue.build());

        return this;
      }

      private List<Note> note_ = java.util.Collections.emptyList();
      /**
       * Bit 0x2000 marks note_ as owned.
       */
      private void ensureNoteIsMutable() {
        if (!((bitField0_ & 0x00002000) == 0x00002000)) {
          note_ = new ArrayList<Note>(note_);
          bitField0_ |= 0x00002000;
         }
      }
      public List<Note> getNoteList() {
        return java.util.Collections.unmodifiableList(note_);
      }
      public int getNoteCount() {
        return note_.size();
      }
      public Note getNote(int index) {
        return note_.get(index);
      }
      public Builder addNote(Note value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureNoteIsMutable();
        note_.add(value);

        return this;
      }
      public Builder addNote(
          Note.Builder builderForValue) {
        ensureNoteIsMutable();
        note_.add(builderForValue.build());

        return this;
      }
      /**
       * The only bulk add in this builder. It makes note_ owned, then the base builder's addAll
       * appends every element of values in iteration order.
       */
      public Builder addAllNote(
          Iterable<? extends Note> values) {
        ensureNoteIsMutable();
        super.addAll(values, note_);

        return this;
      }

      private List<Website> website_ = java.util.Collections.emptyList();
      /**
       * Bit 0x4000 marks website_ as owned.
       */
      private void ensureWebsiteIsMutable() {
        if (!((bitField0_ & 0x00004000) == 0x00004000)) {
          website_ = new ArrayList<Website>(website_);
          bitField0_ |= 0x00004000;
         }
      }
      public List<Website> getWebsiteList() {
        return java.util.Collections.unmodifiableList(website_);
      }
      public int getWebsiteCount() {
        return website_.size();
      }
      public Website getWebsite(int index) {
        return website_.get(index);
      }
      public Builder addWebsite(Website value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureWebsiteIsMutable();
        website_.add(value);

        return this;
      }
      public Builder addWebsite(
          Website.Builder builderForValue) {
        ensureWebsiteIsMutable();
        website_.add(builderForValue.build());

        return this;
      }

      private List<GroupMembership> groupMembership_ = java.util.Collections.emptyList();
      /**
       * Bit 0x8000 marks groupMembership_ as owned; it is the highest bit the builder uses.
       */
      private void ensureGroupMembershipIsMutable() {
        if (!((bitField0_ & 0x00008000) == 0x00008000)) {
          groupMembership_ = new ArrayList<GroupMembership>(groupMembership_);
          bitField0_ |= 0x00008000;
         }
      }
      public List<GroupMembership> getGroupMembershipList() {
        return java.util.Collections.unmodifiableList(groupMembership_);
      }
      public int getGroupMembershipCount() {
        return groupMembership_.size();
      }
      public GroupMembership getGroupMembership(int index) {
        return groupMembership_.get(index);
      }
      public Builder addGroupMembership(GroupMembership value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureGroupMembershipIsMutable();
        groupMembership_.add(value);

        return this;
      }
      public Builder addGroupMembership(
          GroupMembership.Builder builderForValue) {
        ensureGroupMembershipIsMutable();
        groupMembership_.add(builderForValue.build());

        return this;
      }

    }

    static {
      // Runs when the class loads. The default instance is made with the no-init constructor and
      // then given its empty defaults, so callers of getDefaultInstance see it complete.
      defaultInstance = new Contact(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One contact group.
   */
  public static final class Group extends GeneratedMessageLite {
    /**
     * Same memo as Contact: Group has no required fields, so the cached answer is always true.
     */
    private byte memoizedIsInitialized = -1;
    private Group(Builder builder) {
      super(builder);
    }
    private Group(boolean noInit) {}

    /**
     * The shared empty group. mergeFrom returns at once when handed it.
     */
    private static final Group defaultInstance;
    public static Group getDefaultInstance() {
      return defaultInstance;
    }

    public Group getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 guid, 0x02 luid, 0x04 title, 0x08 notes, 0x10 systemId, 0x20 deleted, 0x40
     * version, 0x80 groupVisible.
     */
    private int bitField0_;
    /**
     * Same String-or-ByteString storage as Contact's guid: parsed bytes stay raw until a getter
     * decodes them.
     */
    private Object guid_;
    public boolean hasGuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getGuid() {
      Object ref = guid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          guid_ = s;
        }
        return s;
      }
    }
    private ByteString getGuidBytes() {
      Object ref = guid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        guid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private Object luid_;
    public boolean hasLuid() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getLuid() {
      Object ref = luid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          luid_ = s;
        }
        return s;
      }
    }
    private ByteString getLuidBytes() {
      Object ref = luid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        luid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 3. As with every string field, getTitle keeps the decoded String only when the bytes
     * were valid UTF-8.
     */
    private Object title_;
    public boolean hasTitle() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getTitle() {
      Object ref = title_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          title_ = s;
        }
        return s;
      }
    }
    private ByteString getTitleBytes() {
      Object ref = title_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        title_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 4, kept separately from the title and written only when bit 0x08 is set.
     */
    private Object notes_;
    public boolean hasNotes() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public String getNotes() {
      Object ref = notes_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          notes_ = s;
        }
        return s;
      }
    }
    private ByteString getNotesBytes() {
      Object ref = notes_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        notes_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 5, stored like the other strings; an unset systemId reads as "".
     */
    private Object systemId_;
    public boolean hasSystemId() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public String getSystemId() {
      Object ref = systemId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          systemId_ = s;
        }
        return s;
      }
    }
    private ByteString getSystemIdBytes() {
      Object ref = systemId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        systemId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * An int32, field 6, under bit 0x20. Unset reads as 0.
     */
    private int deleted_;
    public boolean hasDeleted() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public int getDeleted() {
      return deleted_;
    }

    private int version_;
    public boolean hasVersion() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public int getVersion() {
      return version_;
    }

    /**
     * An int32, field 8, under bit 0x80. Unset reads as 0, so hasGroupVisible is needed to tell an
     * explicit 0 from absence.
     */
    private int groupVisible_;
    public boolean hasGroupVisible() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public int getGroupVisible() {
      return groupVisible_;
    }

    /**
     * Defaults for the shared default instance: five empty strings and three zeros.
     */
    private void initFields() {
      guid_ = "";
      luid_ = "";
      title_ = "";
      notes_ = "";
      systemId_ = "";
      deleted_ = 0;
      version_ = 0;
      groupVisible_ = 0;
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes only the fields whose bits are set, in field order 1 to 8. A group with just a title
     * and version 2 writes tag 26 with the title, then tag 56 and the value 2.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getTitleBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getNotesBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getSystemIdBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt32(6, deleted_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeInt32(7, version_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeInt32(8, groupVisible_);
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: title "Work" and deleted 1 give (1+1+4) + (1+1) = 8 bytes, cached in
     * memoizedSerializedSize.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getTitleBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getNotesBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getSystemIdBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(6, deleted_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(7, version_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(8, groupVisible_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Hands Java serialization over to GeneratedMessageLite, as in Contact.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Group prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * A builder preloaded with this group. Changing it never affects this message.
     */
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Group, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets all eight fields and their bits. Group has no repeated fields, so list ownership
       * does not come into it.
       */
      public Builder clear() {
        super.clear();
        guid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        luid_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        title_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        notes_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        systemId_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        deleted_ = 0;
        bitField0_ = (bitField0_ & ~0x00000020);
        version_ = 0;
        bitField0_ = (bitField0_ & ~0x00000040);
        groupVisible_ = 0;
        bitField0_ = (bitField0_ & ~0x00000080);
        return this;
      }

      /**
       * Builds, then merges into a new builder. The clone has the same set fields and changes
       * independently afterwards.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Group getDefaultInstanceForType() {
        return Group.getDefaultInstance();
      }

      /**
       * Cannot throw here, since isInitialized is always true.
       */
      public Group build() {
        Group result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * A has-bit is copied only when set, while values are assigned either way; an unset value is
       * still its default, so the message reads the same.
       */
      public Group buildPartial() {
        Group result = new Group(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.guid_ = guid_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.luid_ = luid_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.title_ = title_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.notes_ = notes_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.systemId_ = systemId_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.deleted_ = deleted_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.version_ = version_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.groupVisible_ = groupVisible_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Every field other has set overwrites this builder's, even with "" or 0. Fields other lacks
       * keep their current values.
       */
      public Builder mergeFrom(Group other) {
        if (other == Group.getDefaultInstance()) return this;
        if (other.hasGuid()) {
          setGuid(other.getGuid());
        }
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasTitle()) {
          setTitle(other.getTitle());
        }
        if (other.hasNotes()) {
          setNotes(other.getNotes());
        }
        if (other.hasSystemId()) {
          setSystemId(other.getSystemId());
        }
        if (other.hasDeleted()) {
          setDeleted(other.getDeleted());
        }
        if (other.hasVersion()) {
          setVersion(other.getVersion());
        }
        if (other.hasGroupVisible()) {
          setGroupVisible(other.getGroupVisible());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Tags 10, 18, 26, 34 and 42 are the string fields 1 to 5 (n<<3|2). Tags 48, 56 and 64 are
       * the int32 fields 6 to 8 (n<<3|0). A repeated tag overwrites the earlier value.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  guid_ = input.readBytes();
                  break;
                }
                case 18: {
                  bitField0_ |= 0x00000002;
                  luid_ = input.readBytes();
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  title_ = input.readBytes();
                  break;
                }
                case 34: {
                  bitField0_ |= 0x00000008;
                  notes_ = input.readBytes();
                  break;
                }
                case 42: {
                  bitField0_ |= 0x00000010;
                  systemId_ = input.readBytes();
                  break;
                }
                case 48: {
                  bitField0_ |= 0x00000020;
                  // readInt32 reads a varint and keeps its low 32 bits, so a negative deleted
                  // value round-trips.
                  deleted_ = input.readInt32();
                  break;
                }
                case 56: {
                  bitField0_ |= 0x00000040;
                  version_ = input.readInt32();
                  break;
                }
                case 64: {
                  bitField0_ |= 0x00000080;
                  groupVisible_ = input.readInt32();
                  break;
                }
              }
            }
      }

      /**
       * Builder has-bits with the same layout as the message's. There are no ownership bits
       * because Group has no lists.
       */
      private int bitField0_;

      private Object guid_ = "";
      public boolean hasGuid() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes a parsed ByteString once and keeps the String, with no UTF-8 check.
       */
      public String getGuid() {
        Object ref = guid_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          guid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws NullPointerException. "" is a real value that sets bit 0x01.
       */
      public Builder setGuid(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        guid_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private Object luid_ = "";
      public boolean hasLuid() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public String getLuid() {
        Object ref = luid_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          luid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLuid(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        luid_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object title_ = "";
      public boolean hasTitle() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getTitle() {
        Object ref = title_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          title_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x04; the title is stored as given, with no trimming or length limit.
       */
      public Builder setTitle(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        title_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private Object notes_ = "";
      public boolean hasNotes() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public String getNotes() {
        Object ref = notes_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          notes_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setNotes(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        notes_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private Object systemId_ = "";
      public boolean hasSystemId() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public String getSystemId() {
        Object ref = systemId_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          systemId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x10 with the given text.
       */
      public Builder setSystemId(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        systemId_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }

      private int deleted_ = 0;
      public boolean hasDeleted() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public int getDeleted() {
        return deleted_;
      }
      /**
       * Sets bit 0x20; any int is accepted.
       */
      public Builder setDeleted(int value) {
        deleted_ = value;

        bitField0_ |= 0x00000020;
        return this;
      }

      private int version_ = 0;
      public boolean hasVersion() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public int getVersion() {
        return version_;
      }
      public Builder setVersion(int value) {
        version_ = value;

        bitField0_ |= 0x00000040;
        return this;
      }

      private int groupVisible_ = 0;
      public boolean hasGroupVisible() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public int getGroupVisible() {
        return groupVisible_;
      }
      /**
       * Sets bit 0x80 with the given int; nothing limits it to 0 or 1.
       */
      public Builder setGroupVisible(int value) {
        groupVisible_ = value;

        bitField0_ |= 0x00000080;
        return this;
      }

    }

    static {
      // Creates the empty default group when the class loads.
      defaultInstance = new Group(true);
      defaultInstance.initFields();
    }
  }

  /**
   * A group the contact belongs to, named by server id, local id and title.
   */
  public static final class GroupMembership extends GeneratedMessageLite {
    /**
     * Cached isInitialized; always 1 once computed, as there are no required fields.
     */
    private byte memoizedIsInitialized = -1;
    private GroupMembership(Builder builder) {
      super(builder);
    }
    private GroupMembership(boolean noInit) {}

    private static final GroupMembership defaultInstance;
    public static GroupMembership getDefaultInstance() {
      return defaultInstance;
    }

    public GroupMembership getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 groupGUID, 0x02 groupLUID, 0x04 groupTitle, written as string fields 1 to 3.
     */
    private int bitField0_;
    /**
     * Raw bytes after parsing, or a String from a setter. getGroupGUID and getGroupGUIDBytes
     * convert in place.
     */
    private Object groupGUID_;
    public boolean hasGroupGUID() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * The decoded text replaces the bytes only if they are valid UTF-8; otherwise each call
     * decodes afresh.
     */
    public String getGroupGUID() {
      Object ref = groupGUID_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          groupGUID_ = s;
        }
        return s;
      }
    }
    private ByteString getGroupGUIDBytes() {
      Object ref = groupGUID_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        groupGUID_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 2, the local id, kept as text like the other two fields.
     */
    private Object groupLUID_;
    public boolean hasGroupLUID() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getGroupLUID() {
      Object ref = groupLUID_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          groupLUID_ = s;
        }
        return s;
      }
    }
    private ByteString getGroupLUIDBytes() {
      Object ref = groupLUID_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        groupLUID_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 3; an unset title reads as "".
     */
    private Object groupTitle_;
    public boolean hasGroupTitle() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getGroupTitle() {
      Object ref = groupTitle_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          groupTitle_ = s;
        }
        return s;
      }
    }
    private ByteString getGroupTitleBytes() {
      Object ref = groupTitle_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        groupTitle_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Gives the default instance three empty strings.
     */
    private void initFields() {
      groupGUID_ = "";
      groupLUID_ = "";
      groupTitle_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Example: a membership with only groupLUID "7" writes tag 18, length 1 and the single byte of
     * "7".
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getGroupGUIDBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getGroupLUIDBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getGroupTitleBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * The same membership sizes to 3 bytes, cached after the first call. Inside a Contact this
     * becomes a field-16 record of 2 + 1 + 3 = 6 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getGroupGUIDBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getGroupLUIDBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getGroupTitleBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(GroupMembership prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<GroupMembership, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears the three strings and their bits.
       */
      public Builder clear() {
        super.clear();
        groupGUID_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        groupLUID_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        groupTitle_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public GroupMembership getDefaultInstanceForType() {
        return GroupMembership.getDefaultInstance();
      }

      /**
       * Never throws, since nothing is required.
       */
      public GroupMembership build() {
        GroupMembership result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the three has-bits and values into the new message.
       */
      public GroupMembership buildPartial() {
        GroupMembership result = new GroupMembership(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.groupGUID_ = groupGUID_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.groupLUID_ = groupLUID_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.groupTitle_ = groupTitle_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites with each id or title that other has set. A membership carrying only a title
       * leaves this builder's ids in place.
       */
      public Builder mergeFrom(GroupMembership other) {
        if (other == GroupMembership.getDefaultInstance()) return this;
        if (other.hasGroupGUID()) {
          setGroupGUID(other.getGroupGUID());
        }
        if (other.hasGroupLUID()) {
          setGroupLUID(other.getGroupLUID());
        }
        if (other.hasGroupTitle()) {
          setGroupTitle(other.getGroupTitle());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Three string tags: 10, 18 and 26. Anything else goes to parseUnknownField, and parsing
       * continues while it returns true.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  groupGUID_ = input.readBytes();
                  break;
                }
                case 18: {
                  bitField0_ |= 0x00000002;
                  groupLUID_ = input.readBytes();
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  groupTitle_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object groupGUID_ = "";
      public boolean hasGroupGUID() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes and stores unconditionally, unlike the message's getter.
       */
      public String getGroupGUID() {
        Object ref = groupGUID_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          groupGUID_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws. Setting "" still marks the id present, and it will be written.
       */
      public Builder setGroupGUID(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        groupGUID_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private Object groupLUID_ = "";
      public boolean hasGroupLUID() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public String getGroupLUID() {
        Object ref = groupLUID_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          groupLUID_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x02.
       */
      public Builder setGroupLUID(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        groupLUID_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object groupTitle_ = "";
      public boolean hasGroupTitle() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getGroupTitle() {
        Object ref = groupTitle_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          groupTitle_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x04.
       */
      public Builder setGroupTitle(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        groupTitle_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // Builds the empty default membership at class load.
      defaultInstance = new GroupMembership(true);
      defaultInstance.initFields();
    }
  }

  /**
   * The structured name row.
   */
  public static final class Name extends GeneratedMessageLite {
    /**
     * Cached isInitialized; Name has no required parts.
     */
    private byte memoizedIsInitialized = -1;
    private Name(Builder builder) {
      super(builder);
    }
    private Name(boolean noInit) {}

    /**
     * Contact and its builder use this instance as the unset name. mergeName checks for it by
     * identity to decide between merging and replacing.
     */
    private static final Name defaultInstance;
    public static Name getDefaultInstance() {
      return defaultInstance;
    }

    public Name getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 displayName, 0x02 givenName, 0x04 middleName, 0x08 familyName.
     */
    private int bitField0_;
    /**
     * Field 1. Like the other parts, it is kept raw after parsing until read.
     */
    private Object displayName_;
    public boolean hasDisplayName() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getDisplayName() {
      Object ref = displayName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          displayName_ = s;
        }
        return s;
      }
    }
    private ByteString getDisplayNameBytes() {
      Object ref = displayName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        displayName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 2, under bit 0x02.
     */
    private Object givenName_;
    public boolean hasGivenName() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getGivenName() {
      Object ref = givenName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          givenName_ = s;
        }
        return s;
      }
    }
    private ByteString getGivenNameBytes() {
      Object ref = givenName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        givenName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 3, under bit 0x04.
     */
    private Object middleName_;
    public boolean hasMiddleName() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getMiddleName() {
      Object ref = middleName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          middleName_ = s;
        }
        return s;
      }
    }
    private ByteString getMiddleNameBytes() {
      Object ref = middleName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        middleName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 4, under bit 0x08.
     */
    private Object familyName_;
    public boolean hasFamilyName() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public String getFamilyName() {
      Object ref = familyName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          familyName_ = s;
        }
        return s;
      }
    }
    private ByteString getFamilyNameBytes() {
      Object ref = familyName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        familyName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * All four parts start as "".
     */
    private void initFields() {
      displayName_ = "";
      givenName_ = "";
      middleName_ = "";
      familyName_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Only the parts that were set are written, so a name with just a display name is a single
     * field-1 record.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getDisplayNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getGivenNameBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getMiddleNameBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getFamilyNameBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: a display name of "Ann Lee" alone costs 1 tag + 1 length + 7 bytes = 9.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getDisplayNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getGivenNameBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getMiddleNameBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getFamilyNameBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Name prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Name, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears all four parts and their bits.
       */
      public Builder clear() {
        super.clear();
        displayName_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        givenName_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        middleName_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        familyName_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }

      /**
       * Builds, then merges into a fresh builder; Name has no lists, so the two builders share
       * nothing that can change.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Name getDefaultInstanceForType() {
        return Name.getDefaultInstance();
      }

      public Name build() {
        Name result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the four has-bits and values into a new Name.
       */
      public Name buildPartial() {
        Name result = new Name(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.displayName_ = displayName_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.givenName_ = givenName_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.middleName_ = middleName_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.familyName_ = familyName_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Contact.Builder.mergeName depends on this: each set part of other replaces the matching
       * part here, and unset parts leave this builder's parts alone.
       */
      public Builder mergeFrom(Name other) {
        if (other == Name.getDefaultInstance()) return this;
        if (other.hasDisplayName()) {
          setDisplayName(other.getDisplayName());
        }
        if (other.hasGivenName()) {
          setGivenName(other.getGivenName());
        }
        if (other.hasMiddleName()) {
          setMiddleName(other.getMiddleName());
        }
        if (other.hasFamilyName()) {
          setFamilyName(other.getFamilyName());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Tags 10, 18, 26 and 34 are the four string parts. A part repeated in the input keeps its
       * last value.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  displayName_ = input.readBytes();
                  break;
                }
                case 18: {
                  bitField0_ |= 0x00000002;
                  givenName_ = input.readBytes();
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  middleName_ = input.readBytes();
                  break;
                }
                case 34: {
                  bitField0_ |= 0x00000008;
                  familyName_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object displayName_ = "";
      public boolean hasDisplayName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes parsed bytes into a String and keeps it, with no UTF-8 check.
       */
      public String getDisplayName() {
        Object ref = displayName_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          displayName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws. Any String, even "", marks the display name present.
       */
      public Builder setDisplayName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        displayName_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private Object givenName_ = "";
      public boolean hasGivenName() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public String getGivenName() {
        Object ref = givenName_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          givenName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x02.
       */
      public Builder setGivenName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        givenName_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object middleName_ = "";
      public boolean hasMiddleName() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getMiddleName() {
        Object ref = middleName_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          middleName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x04.
       */
      public Builder setMiddleName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        middleName_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private Object familyName_ = "";
      public boolean hasFamilyName() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public String getFamilyName() {
        Object ref = familyName_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          familyName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x08.
       */
      public Builder setFamilyName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        familyName_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

    }

    static {
      // Creates the empty default Name at class load; Contact's own defaults depend on it.
      defaultInstance = new Name(true);
      defaultInstance.initFields();
    }
  }

  /**
   * A nickname row.
   */
  public static final class Nickname extends GeneratedMessageLite {
    /**
     * The nickname type's wire numbers. The second constructor argument is that number; the first
     * is only the constant's position and is not kept.
     */
    public enum NicknameType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, 0),
      DEFAULT(1, 1),
      OTHER_NAME(2, 2),
      MAIDEN_NAME(3, 3),
      SHORT_NAME(4, 4),
      INITIALS(5, 5),
      ;

      /**
       * Lookup from a wire number to a constant, delegating to valueOf.
       */
      private static com.google.protobuf.Internal.EnumLiteMap<NicknameType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<NicknameType>() {
              public NicknameType findValueByNumber(int number) {
                return NicknameType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * An unknown number gives null, and the parser then leaves the type unset instead of
       * failing; 9, for example, returns null.
       */
      public static NicknameType valueOf(int value) {
        switch (value) {
          case 0: return CUSTOM;
          case 1: return DEFAULT;
          case 2: return OTHER_NAME;
          case 3: return MAIDEN_NAME;
          case 4: return SHORT_NAME;
          case 5: return INITIALS;
          default: return null;
        }
      }

      private final int value;

      /**
       * Only the wire number is stored; the index argument is dropped.
       */
      private NicknameType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Nickname(Builder builder) {
      super(builder);
    }
    private Nickname(boolean noInit) {}

    private static final Nickname defaultInstance;
    public static Nickname getDefaultInstance() {
      return defaultInstance;
    }

    public Nickname getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 value, 0x02 type, 0x04 label.
     */
    private int bitField0_;
    /**
     * Field 1, the nickname text, stored as a String or raw bytes.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Defaults to CUSTOM (0) through initFields. hasType tells a stored CUSTOM apart from no type
     * at all.
     */
    private NicknameType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public NicknameType getType() {
      return type_;
    }

    /**
     * String field 3, cached the same way as value_.
     */
    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          label_ = s;
        }
        return s;
      }
    }
    private ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Value and label start as "", and the type starts as CUSTOM.
     */
    private void initFields() {
      value_ = "";
      type_ = NicknameType.CUSTOM;
      label_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * The type goes out through writeEnum as its number in a varint: MAIDEN_NAME writes tag 16,
     * then 3.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLabelBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: value "Bo" with type SHORT_NAME gives (1+1+2) + (1+1) = 6 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getLabelBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Nickname prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Nickname, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears the value, label and type, putting the type back to CUSTOM.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = NicknameType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000002);
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Nickname getDefaultInstanceForType() {
        return Nickname.getDefaultInstance();
      }

      public Nickname build() {
        Nickname result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the three has-bits and values into a new Nickname.
       */
      public Nickname buildPartial() {
        Nickname result = new Nickname(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.label_ = label_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites value, type and label wherever other has them set.
       */
      public Builder mergeFrom(Nickname other) {
        if (other == Nickname.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
                // The type is read as a raw number. Only a number that valueOf knows sets bit
                // 0x02, so an unknown number is dropped and the earlier type, or CUSTOM, remains.
                case 16: {
                  int rawValue = input.readEnum();
                  NicknameType value = NicknameType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000002;
                    type_ = value;
                  }
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  label_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws, and "" is accepted as a present value.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private NicknameType type_ = NicknameType.CUSTOM;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public NicknameType getType() {
        return type_;
      }
      /**
       * A null type is refused. Setting CUSTOM explicitly still marks the field present, so it
       * will be written.
       */
      public Builder setType(NicknameType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        type_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          label_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x04 with the label text.
       */
      public Builder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        label_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // Creates the empty default nickname at class load.
      defaultInstance = new Nickname(true);
      defaultInstance.initFields();
    }
  }

  /**
   * A phone number row.
   */
  public static final class Phone extends GeneratedMessageLite {
    /**
     * Twenty-one wire numbers, 0 to 20; each equals the constant's position in the list.
     */
    public enum PhoneType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, 0),
      HOME(1, 1),
      MOBILE(2, 2),
      WORK(3, 3),
      FAX_WORK(4, 4),
      FAX_HOME(5, 5),
      PAGER(6, 6),
      OTHER(7, 7),
      CALLBACK(8, 8),
      CAR(9, 9),
      COMPANY_MAIN(10, 10),
      ISDN(11, 11),
      MAIN(12, 12),
      OTHER_FAX(13, 13),
      RADIO(14, 14),
      TELEX(15, 15),
      TTY_TDD(16, 16),
      WORK_MOBILE(17, 17),
      WORK_PAGER(18, 18),
      ASSISTANT(19, 19),
      MMS(20, 20),
      ;

      private static com.google.protobuf.Internal.EnumLiteMap<PhoneType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<PhoneType>() {
              public PhoneType findValueByNumber(int number) {
                return PhoneType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * 21, a negative number or any value outside 0 to 20 returns null.
       */
      public static PhoneType valueOf(int value) {
        switch (value) {
          case 0: return CUSTOM;
          case 1: return HOME;
          case 2: return MOBILE;
          case 3: return WORK;
          case 4: return FAX_WORK;
          case 5: return FAX_HOME;
          case 6: return PAGER;
          case 7: return OTHER;
          case 8: return CALLBACK;
          case 9: return CAR;
          case 10: return COMPANY_MAIN;
          case 11: return ISDN;
          case 12: return MAIN;
          case 13: return OTHER_FAX;
          case 14: return RADIO;
          case 15: return TELEX;
          case 16: return TTY_TDD;
          case 17: return WORK_MOBILE;
          case 18: return WORK_PAGER;
          case 19: return ASSISTANT;
          case 20: return MMS;
          default: return null;
        }
      }

      private final int value;

      private PhoneType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Phone(Builder builder) {
      super(builder);
    }
    private Phone(boolean noInit) {}

    private static final Phone defaultInstance;
    public static Phone getDefaultInstance() {
      return defaultInstance;
    }

    public Phone getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 value, 0x02 type, 0x04 label.
     */
    private int bitField0_;
    /**
     * Field 1, the number text, kept exactly as given or parsed.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Starts as CUSTOM (0). A phone parsed without field 2 keeps that default, and hasType stays
     * false.
     */
    private PhoneType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public PhoneType getType() {
      return type_;
    }

    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          label_ = s;
        }
        return s;
      }
    }
    private ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * The default phone has an empty value and label and a CUSTOM type.
     */
    private void initFields() {
      value_ = "";
      type_ = PhoneType.CUSTOM;
      label_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Example: value "555" with type MOBILE writes tag 10, length 3 and the digits, then tag 16
     * and 2.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLabelBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * The same phone sizes to (1+1+3) + (1+1) = 7 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getLabelBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Phone prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Phone, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears all three fields back to their defaults.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = PhoneType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000002);
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Phone getDefaultInstanceForType() {
        return Phone.getDefaultInstance();
      }

      public Phone build() {
        Phone result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the three has-bits and values.
       */
      public Phone buildPartial() {
        Phone result = new Phone(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.label_ = label_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites any of value, type and label that other has set.
       */
      public Builder mergeFrom(Phone other) {
        if (other == Phone.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
                // Tag 16 is field 2 as a varint. An unknown number leaves type_ and bit 0x02
                // unchanged.
                case 16: {
                  int rawValue = input.readEnum();
                  PhoneType value = PhoneType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000002;
                    type_ = value;
                  }
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  label_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * The number is stored as given; nothing here checks or formats it.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private PhoneType type_ = PhoneType.CUSTOM;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public PhoneType getType() {
        return type_;
      }
      /**
       * Null throws; any PhoneType constant is accepted and marked present.
       */
      public Builder setType(PhoneType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        type_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          label_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        label_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // Creates the empty default phone at class load.
      defaultInstance = new Phone(true);
      defaultInstance.initFields();
    }
  }

  /**
   * An email row.
   */
  public static final class Email extends GeneratedMessageLite {
    /**
     * Five wire numbers, 0 to 4; MOBILE is 4.
     */
    public enum EmailType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, 0),
      HOME(1, 1),
      WORK(2, 2),
      OTHER(3, 3),
      MOBILE(4, 4),
      ;

      private static com.google.protobuf.Internal.EnumLiteMap<EmailType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<EmailType>() {
              public EmailType findValueByNumber(int number) {
                return EmailType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * Numbers outside 0 to 4 return null.
       */
      public static EmailType valueOf(int value) {
        switch (value) {
          case 0: return CUSTOM;
          case 1: return HOME;
          case 2: return WORK;
          case 3: return OTHER;
          case 4: return MOBILE;
          default: return null;
        }
      }

      private final int value;

      private EmailType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Email(Builder builder) {
      super(builder);
    }
    private Email(boolean noInit) {}

    private static final Email defaultInstance;
    public static Email getDefaultInstance() {
      return defaultInstance;
    }

    public Email getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 value, 0x02 type, 0x04 label.
     */
    private int bitField0_;
    /**
     * Field 1, the address text; nothing here checks its format.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Defaults to CUSTOM until set or parsed.
     */
    private EmailType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public EmailType getType() {
      return type_;
    }

    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          label_ = s;
        }
        return s;
      }
    }
    private ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Empty address and label, CUSTOM type.
     */
    private void initFields() {
      value_ = "";
      type_ = EmailType.CUSTOM;
      label_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Example: a work address writes the value under tag 10, then tag 16 followed by 2.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLabelBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: a 20-byte address with type HOME gives (1+1+20) + (1+1) = 24 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getLabelBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Email prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Email, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears the three fields and their bits.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = EmailType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000002);
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Email getDefaultInstanceForType() {
        return Email.getDefaultInstance();
      }

      public Email build() {
        Email result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the three has-bits and values into a new Email.
       */
      public Email buildPartial() {
        Email result = new Email(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.label_ = label_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites whichever fields other has set.
       */
      public Builder mergeFrom(Email other) {
        if (other == Email.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
                // Only numbers 0 to 4 set the type; others are dropped.
                case 16: {
                  int rawValue = input.readEnum();
                  EmailType value = EmailType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000002;
                    type_ = value;
                  }
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  label_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws; "" marks an empty address as present.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private EmailType type_ = EmailType.CUSTOM;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public EmailType getType() {
        return type_;
      }
      /**
       * Null throws; the type is set and marked present.
       */
      public Builder setType(EmailType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        type_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          label_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        label_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // Creates the empty default email at class load.
      defaultInstance = new Email(true);
      defaultInstance.initFields();
    }
  }

  /**
   * An instant messaging row.
   */
  public static final class Im extends GeneratedMessageLite {
    /**
     * Im's own type numbers, 0 to 3, separate from the protocol enum below.
     */
    public enum ImType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, 0),
      HOME(1, 1),
      WORK(2, 2),
      OTHER(3, 3),
      ;

      private static com.google.protobuf.Internal.EnumLiteMap<ImType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<ImType>() {
              public ImType findValueByNumber(int number) {
                return ImType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * Numbers outside 0 to 3 return null.
       */
      public static ImType valueOf(int value) {
        switch (value) {
          case 0: return CUSTOM;
          case 1: return HOME;
          case 2: return WORK;
          case 3: return OTHER;
          default: return null;
        }
      }

      private final int value;

      private ImType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Protocol numbers start at -1 for CUSTOM, so each constant's number is one less than its
     * position: AIM is at position 1 but has number 0.
     */
    public enum ProtocolType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, -1),
      AIM(1, 0),
      MSN(2, 1),
      YAHOO(3, 2),
      SKYPE(4, 3),
      QQ(5, 4),
      GOOGLE_TALK(6, 5),
      ICQ(7, 6),
      JABBER(8, 7),
      NETMEETING(9, 8),
      ;

      private static com.google.protobuf.Internal.EnumLiteMap<ProtocolType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<ProtocolType>() {
              public ProtocolType findValueByNumber(int number) {
                return ProtocolType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * -1 maps to CUSTOM; numbers of 9 and above, or below -1, return null.
       */
      public static ProtocolType valueOf(int value) {
        switch (value) {
          case -1: return CUSTOM;
          case 0: return AIM;
          case 1: return MSN;
          case 2: return YAHOO;
          case 3: return SKYPE;
          case 4: return QQ;
          case 5: return GOOGLE_TALK;
          case 6: return ICQ;
          case 7: return JABBER;
          case 8: return NETMEETING;
          default: return null;
        }
      }

      private final int value;

      private ProtocolType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Im(Builder builder) {
      super(builder);
    }
    private Im(boolean noInit) {}

    private static final Im defaultInstance;
    public static Im getDefaultInstance() {
      return defaultInstance;
    }

    public Im getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 value, 0x02 type, 0x04 label, 0x08 protocol, 0x10 customProtocol.
     */
    private int bitField0_;
    /**
     * Field 1, the handle text.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * The Im type, defaulting to CUSTOM (0).
     */
    private ImType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public ImType getType() {
      return type_;
    }

    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          label_ = s;
        }
        return s;
      }
    }
    private ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Defaults to CUSTOM, whose number is -1. hasProtocol separates an explicit CUSTOM from none.
     */
    private ProtocolType protocol_;
    public boolean hasProtocol() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public ProtocolType getProtocol() {
      return protocol_;
    }

    /**
     * String field 5, a free protocol name kept apart from the protocol enum.
     */
    private Object customProtocol_;
    public boolean hasCustomProtocol() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public String getCustomProtocol() {
      Object ref = customProtocol_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          customProtocol_ = s;
        }
        return s;
      }
    }
    private ByteString getCustomProtocolBytes() {
      Object ref = customProtocol_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        customProtocol_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Strings start as "", and both enums start as CUSTOM, which means 0 for the type but -1 for
     * the protocol.
     */
    private void initFields() {
      value_ = "";
      type_ = ImType.CUSTOM;
      label_ = "";
      protocol_ = ProtocolType.CUSTOM;
      customProtocol_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * The protocol goes out as field 4 through writeEnum. CUSTOM's -1 is negative, so its varint
     * is longer than the single value byte the other protocols take.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLabelBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeEnum(4, protocol_.getNumber());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getCustomProtocolBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: protocol QQ alone sizes to 1 tag byte plus 1 value byte = 2; CUSTOM alone needs
     * more because of its negative number.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getLabelBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(4, protocol_.getNumber());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getCustomProtocolBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Im prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Im, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears all five fields. Both enums go back to CUSTOM.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = ImType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000002);
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        protocol_ = ProtocolType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000008);
        customProtocol_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Im getDefaultInstanceForType() {
        return Im.getDefaultInstance();
      }

      public Im build() {
        Im result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the five has-bits and values into a new Im.
       */
      public Im buildPartial() {
        Im result = new Im(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.label_ = label_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.protocol_ = protocol_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.customProtocol_ = customProtocol_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites each of the five fields that other has set.
       */
      public Builder mergeFrom(Im other) {
        if (other == Im.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        if (other.hasProtocol()) {
          setProtocol(other.getProtocol());
        }
        if (other.hasCustomProtocol()) {
          setCustomProtocol(other.getCustomProtocol());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
                // Tag 16 is the type. An unknown number leaves it unset.
                case 16: {
                  int rawValue = input.readEnum();
                  ImType value = ImType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000002;
                    type_ = value;
                  }
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  label_ = input.readBytes();
                  break;
                }
                // Field 4 with tag 4<<3|0 = 32. A number outside -1 to 8 leaves protocol_ and bit
                // 0x08 as they were.
                case 32: {
                  int rawValue = input.readEnum();
                  ProtocolType value = ProtocolType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000008;
                    protocol_ = value;
                  }
                  break;
                }
                // Tag 42 is field 5 as bytes.
                case 42: {
                  bitField0_ |= 0x00000010;
                  customProtocol_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private ImType type_ = ImType.CUSTOM;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public ImType getType() {
        return type_;
      }
      /**
       * Null throws; any ImType is accepted.
       */
      public Builder setType(ImType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        type_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          label_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        label_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private ProtocolType protocol_ = ProtocolType.CUSTOM;
      public boolean hasProtocol() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public ProtocolType getProtocol() {
        return protocol_;
      }
      /**
       * Null throws. Setting CUSTOM marks the protocol present, so -1 will be written.
       */
      public Builder setProtocol(ProtocolType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        protocol_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private Object customProtocol_ = "";
      public boolean hasCustomProtocol() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public String getCustomProtocol() {
        Object ref = customProtocol_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          customProtocol_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws; the name is stored and bit 0x10 set.
       */
      public Builder setCustomProtocol(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        customProtocol_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }

    }

    static {
      // Creates the empty default Im at class load.
      defaultInstance = new Im(true);
      defaultInstance.initFields();
    }
  }

  /**
   * A photo row: the image bytes.
   */
  public static final class Photo extends GeneratedMessageLite {
    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Photo(Builder builder) {
      super(builder);
    }
    private Photo(boolean noInit) {}

    private static final Photo defaultInstance;
    public static Photo getDefaultInstance() {
      return defaultInstance;
    }

    public Photo getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Bit 0x01 is the only has-bit: it records whether image bytes were set.
     */
    private int bitField0_;
    /**
     * Kept as a ByteString throughout. Unlike the text fields, there is no String form and no
     * UTF-8 step.
     */
    private ByteString image_;
    public boolean hasImage() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public ByteString getImage() {
      return image_;
    }

    /**
     * An unset image is ByteString.EMPTY, never null.
     */
    private void initFields() {
      image_ = ByteString.EMPTY;
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * A photo of 1000 bytes writes tag 10, a two-byte length and then the data.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, image_);
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * The same photo sizes to 1 + 2 + 1000 = 1003 bytes; any length of 128 or more needs at least
     * two length bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, image_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Photo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Photo, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Sets the image back to empty and clears its bit.
       */
      public Builder clear() {
        super.clear();
        image_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Photo getDefaultInstanceForType() {
        return Photo.getDefaultInstance();
      }

      public Photo build() {
        Photo result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Passes the ByteString itself to the message, without copying the bytes.
       */
      public Photo buildPartial() {
        Photo result = new Photo(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.image_ = image_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * A set image in other replaces this one; the bytes are not concatenated.
       */
      public Builder mergeFrom(Photo other) {
        if (other == Photo.getDefaultInstance()) return this;
        if (other.hasImage()) {
          setImage(other.getImage());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                // readBytes returns the image as a ByteString of exactly the field's length.
                case 10: {
                  bitField0_ |= 0x00000001;
                  image_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private ByteString image_ = ByteString.EMPTY;
      public boolean hasImage() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public ByteString getImage() {
        return image_;
      }
      /**
       * Null throws. An empty ByteString is accepted and still sets bit 0x01.
       */
      public Builder setImage(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        image_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

    }

    static {
      // Creates the empty default photo at class load.
      defaultInstance = new Photo(true);
      defaultInstance.initFields();
    }
  }

  /**
   * An organization row.
   */
  public static final class Organization extends GeneratedMessageLite {
    /**
     * Three wire numbers: CUSTOM 0, WORK 1, OTHER 2.
     */
    public enum OrganizationType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, 0),
      WORK(1, 1),
      OTHER(2, 2),
      ;

      private static com.google.protobuf.Internal.EnumLiteMap<OrganizationType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<OrganizationType>() {
              public OrganizationType findValueByNumber(int number) {
                return OrganizationType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * Numbers outside 0 to 2 return null.
       */
      public static OrganizationType valueOf(int value) {
        switch (value) {
          case 0: return CUSTOM;
          case 1: return WORK;
          case 2: return OTHER;
          default: return null;
        }
      }

      private final int value;

      private OrganizationType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Organization(Builder builder) {
      super(builder);
    }
    private Organization(boolean noInit) {}

    private static final Organization defaultInstance;
    public static Organization getDefaultInstance() {
      return defaultInstance;
    }

    public Organization getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 value, 0x02 type, 0x04 label, 0x08 title, 0x10 department, 0x20
     * jobDescription, 0x40 symbol, 0x80 officeLocation.
     */
    private int bitField0_;
    /**
     * Field 1, the organization's name text.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Starts as CUSTOM until set or parsed.
     */
    private OrganizationType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public OrganizationType getType() {
      return type_;
    }

    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          label_ = s;
        }
        return s;
      }
    }
    private ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 4, kept separately from the organization value in field 1.
     */
    private Object title_;
    public boolean hasTitle() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public String getTitle() {
      Object ref = title_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          title_ = s;
        }
        return s;
      }
    }
    private ByteString getTitleBytes() {
      Object ref = title_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        title_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 5 under bit 0x10.
     */
    private Object department_;
    public boolean hasDepartment() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public String getDepartment() {
      Object ref = department_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          department_ = s;
        }
        return s;
      }
    }
    private ByteString getDepartmentBytes() {
      Object ref = department_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        department_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 6 under bit 0x20.
     */
    private Object jobDescription_;
    public boolean hasJobDescription() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public String getJobDescription() {
      Object ref = jobDescription_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          jobDescription_ = s;
        }
        return s;
      }
    }
    private ByteString getJobDescriptionBytes() {
      Object ref = jobDescription_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        jobDescription_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 7 under bit 0x40.
     */
    private Object symbol_;
    public boolean hasSymbol() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public String getSymbol() {
      Object ref = symbol_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          symbol_ = s;
        }
        return s;
      }
    }
    private ByteString getSymbolBytes() {
      Object ref = symbol_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        symbol_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 8 under bit 0x80, the last organization field.
     */
    private Object officeLocation_;
    public boolean hasOfficeLocation() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getOfficeLocation() {
      Object ref = officeLocation_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          officeLocation_ = s;
        }
        return s;
      }
    }
    private ByteString getOfficeLocationBytes() {
      Object ref = officeLocation_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        officeLocation_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Seven empty strings and a CUSTOM type.
     */
    private void initFields() {
      value_ = "";
      type_ = OrganizationType.CUSTOM;
      label_ = "";
      title_ = "";
      department_ = "";
      jobDescription_ = "";
      symbol_ = "";
      officeLocation_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Up to eight fields, written in field order. An organization with only a value and a title
     * writes fields 1 and 4 and nothing between them.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLabelBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getTitleBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getDepartmentBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeBytes(6, getJobDescriptionBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getSymbolBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getOfficeLocationBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: value "Acme" and title "CTO" give (1+1+4) + (1+1+3) = 11 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getLabelBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getTitleBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getDepartmentBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(6, getJobDescriptionBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, getSymbolBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getOfficeLocationBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Organization prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Organization, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears all eight fields and their bits.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = OrganizationType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000002);
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        title_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        department_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        jobDescription_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        symbol_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        officeLocation_ = "";
        bitField0_ = (bitField0_ & ~0x00000080);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Organization getDefaultInstanceForType() {
        return Organization.getDefaultInstance();
      }

      public Organization build() {
        Organization result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the eight has-bits and values into a new Organization.
       */
      public Organization buildPartial() {
        Organization result = new Organization(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.label_ = label_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.title_ = title_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.department_ = department_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.jobDescription_ = jobDescription_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.symbol_ = symbol_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.officeLocation_ = officeLocation_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites each field that other has set; the rest stay.
       */
      public Builder mergeFrom(Organization other) {
        if (other == Organization.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        if (other.hasTitle()) {
          setTitle(other.getTitle());
        }
        if (other.hasDepartment()) {
          setDepartment(other.getDepartment());
        }
        if (other.hasJobDescription()) {
          setJobDescription(other.getJobDescription());
        }
        if (other.hasSymbol()) {
          setSymbol(other.getSymbol());
        }
        if (other.hasOfficeLocation()) {
          setOfficeLocation(other.getOfficeLocation());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Tags 10 and 26 to 66 are string fields 1 and 3 to 8. Tag 16 is the enum type, field 2.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
                // Only numbers 0 to 2 set the type.
                case 16: {
                  int rawValue = input.readEnum();
                  OrganizationType value = OrganizationType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000002;
                    type_ = value;
                  }
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  label_ = input.readBytes();
                  break;
                }
                case 34: {
                  bitField0_ |= 0x00000008;
                  title_ = input.readBytes();
                  break;
                }
                case 42: {
                  bitField0_ |= 0x00000010;
                  department_ = input.readBytes();
                  break;
                }
                case 50: {
                  bitField0_ |= 0x00000020;
                  jobDescription_ = input.readBytes();
                  break;
                }
                case 58: {
                  bitField0_ |= 0x00000040;
                  symbol_ = input.readBytes();
                  break;
                }
                case 66: {
                  bitField0_ |= 0x00000080;
                  officeLocation_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws; "" is stored as a present value.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private OrganizationType type_ = OrganizationType.CUSTOM;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public OrganizationType getType() {
        return type_;
      }
      /**
       * Null throws; the type is set and marked present.
       */
      public Builder setType(OrganizationType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        type_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          label_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        label_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private Object title_ = "";
      public boolean hasTitle() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public String getTitle() {
        Object ref = title_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          title_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x08.
       */
      public Builder setTitle(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        title_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private Object department_ = "";
      public boolean hasDepartment() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public String getDepartment() {
        Object ref = department_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          department_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x10.
       */
      public Builder setDepartment(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        department_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }

      private Object jobDescription_ = "";
      public boolean hasJobDescription() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public String getJobDescription() {
        Object ref = jobDescription_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          jobDescription_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x20.
       */
      public Builder setJobDescription(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        jobDescription_ = value;

        bitField0_ |= 0x00000020;
        return this;
      }

      private Object symbol_ = "";
      public boolean hasSymbol() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public String getSymbol() {
        Object ref = symbol_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          symbol_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x40.
       */
      public Builder setSymbol(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        symbol_ = value;

        bitField0_ |= 0x00000040;
        return this;
      }

      private Object officeLocation_ = "";
      public boolean hasOfficeLocation() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public String getOfficeLocation() {
        Object ref = officeLocation_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          officeLocation_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x80.
       */
      public Builder setOfficeLocation(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        officeLocation_ = value;

        bitField0_ |= 0x00000080;
        return this;
      }

    }

    static {
      // Creates the empty default organization at class load.
      defaultInstance = new Organization(true);
      defaultInstance.initFields();
    }
  }

  /**
   * A structured postal address row.
   */
  public static final class Postal extends GeneratedMessageLite {
    /**
     * Four wire numbers, 0 to 3.
     */
    public enum PostalType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, 0),
      HOME(1, 1),
      WORK(2, 2),
      OTHER(3, 3),
      ;

      private static com.google.protobuf.Internal.EnumLiteMap<PostalType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<PostalType>() {
              public PostalType findValueByNumber(int number) {
                return PostalType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * Numbers outside 0 to 3 return null.
       */
      public static PostalType valueOf(int value) {
        switch (value) {
          case 0: return CUSTOM;
          case 1: return HOME;
          case 2: return WORK;
          case 3: return OTHER;
          default: return null;
        }
      }

      private final int value;

      private PostalType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Postal(Builder builder) {
      super(builder);
    }
    private Postal(boolean noInit) {}

    private static final Postal defaultInstance;
    public static Postal getDefaultInstance() {
      return defaultInstance;
    }

    public Postal getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits from 0x01 to 0x200: value, type, label, street, pobox, neighborhood, city, region,
     * postcode, country.
     */
    private int bitField0_;
    /**
     * Field 1. It and the address parts below are separate fields, each written only when its own
     * bit is set.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Defaults to CUSTOM.
     */
    private PostalType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public PostalType getType() {
      return type_;
    }

    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          label_ = s;
        }
        return s;
      }
    }
    private ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 4 under bit 0x08.
     */
    private Object street_;
    public boolean hasStreet() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public String getStreet() {
      Object ref = street_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          street_ = s;
        }
        return s;
      }
    }
    private ByteString getStreetBytes() {
      Object ref = street_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        street_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 5 under bit 0x10.
     */
    private Object pobox_;
    public boolean hasPobox() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public String getPobox() {
      Object ref = pobox_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          pobox_ = s;
        }
        return s;
      }
    }
    private ByteString getPoboxBytes() {
      Object ref = pobox_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        pobox_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 6 under bit 0x20.
     */
    private Object neighborhood_;
    public boolean hasNeighborhood() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public String getNeighborhood() {
      Object ref = neighborhood_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          neighborhood_ = s;
        }
        return s;
      }
    }
    private ByteString getNeighborhoodBytes() {
      Object ref = neighborhood_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        neighborhood_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 7 under bit 0x40.
     */
    private Object city_;
    public boolean hasCity() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public String getCity() {
      Object ref = city_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          city_ = s;
        }
        return s;
      }
    }
    private ByteString getCityBytes() {
      Object ref = city_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        city_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 8 under bit 0x80.
     */
    private Object region_;
    public boolean hasRegion() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getRegion() {
      Object ref = region_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          region_ = s;
        }
        return s;
      }
    }
    private ByteString getRegionBytes() {
      Object ref = region_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        region_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 9 under bit 0x100, the first bit outside the low byte.
     */
    private Object postcode_;
    public boolean hasPostcode() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public String getPostcode() {
      Object ref = postcode_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          postcode_ = s;
        }
        return s;
      }
    }
    private ByteString getPostcodeBytes() {
      Object ref = postcode_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        postcode_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 10 under bit 0x200.
     */
    private Object country_;
    public boolean hasCountry() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    public String getCountry() {
      Object ref = country_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          country_ = s;
        }
        return s;
      }
    }
    private ByteString getCountryBytes() {
      Object ref = country_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        country_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Nine empty strings and a CUSTOM type.
     */
    private void initFields() {
      value_ = "";
      type_ = PostalType.CUSTOM;
      label_ = "";
      street_ = "";
      pobox_ = "";
      neighborhood_ = "";
      city_ = "";
      region_ = "";
      postcode_ = "";
      country_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Up to ten fields, in field order. Country, field 10, is written last, with tag 82.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLabelBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getStreetBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getPoboxBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeBytes(6, getNeighborhoodBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getCityBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getRegionBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(9, getPostcodeBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeBytes(10, getCountryBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: city "Oslo" and country "NO" give (1+1+4) + (1+1+2) = 10 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getLabelBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getStreetBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getPoboxBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(6, getNeighborhoodBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, getCityBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getRegionBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(9, getPostcodeBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(10, getCountryBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Postal prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Postal, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears all ten fields and their bits.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = PostalType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000002);
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        street_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        pobox_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        neighborhood_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        city_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        region_ = "";
        bitField0_ = (bitField0_ & ~0x00000080);
        postcode_ = "";
        bitField0_ = (bitField0_ & ~0x00000100);
        country_ = "";
        bitField0_ = (bitField0_ & ~0x00000200);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Postal getDefaultInstanceForType() {
        return Postal.getDefaultInstance();
      }

      public Postal build() {
        Postal result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the ten has-bits and values into a new Postal.
       */
      public Postal buildPartial() {
        Postal result = new Postal(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.label_ = label_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.street_ = street_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.pobox_ = pobox_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.neighborhood_ = neighborhood_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.city_ = city_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.region_ = region_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.postcode_ = postcode_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000200;
        }
        result.country_ = country_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites each part that other has set. A postal address with only a city keeps this
       * builder's street.
       */
      public Builder mergeFrom(Postal other) {
        if (other == Postal.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        if (other.hasStreet()) {
          setStreet(other.getStreet());
        }
        if (other.hasPobox()) {
          setPobox(other.getPobox());
        }
        if (other.hasNeighborhood()) {
          setNeighborhood(other.getNeighborhood());
        }
        if (other.hasCity()) {
          setCity(other.getCity());
        }
        if (other.hasRegion()) {
          setRegion(other.getRegion());
        }
        if (other.hasPostcode()) {
          setPostcode(other.getPostcode());
        }
        if (other.hasCountry()) {
          setCountry(other.getCountry());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Tags 10 and 26 to 82, in steps of 8, are string fields 1 and 3 to 10. Tag 16 is the type.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
                // Only numbers 0 to 3 set the type.
                case 16: {
                  int rawValue = input.readEnum();
                  PostalType value = PostalType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000002;
                    type_ = value;
                  }
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  label_ = input.readBytes();
                  break;
                }
                case 34: {
                  bitField0_ |= 0x00000008;
                  street_ = input.readBytes();
                  break;
                }
                case 42: {
                  bitField0_ |= 0x00000010;
                  pobox_ = input.readBytes();
                  break;
                }
                case 50: {
                  bitField0_ |= 0x00000020;
                  neighborhood_ = input.readBytes();
                  break;
                }
                case 58: {
                  bitField0_ |= 0x00000040;
                  city_ = input.readBytes();
                  break;
                }
                case 66: {
                  bitField0_ |= 0x00000080;
                  region_ = input.readBytes();
                  break;
                }
                case 74: {
                  bitField0_ |= 0x00000100;
                  postcode_ = input.readBytes();
                  break;
                }
                case 82: {
                  bitField0_ |= 0x00000200;
                  country_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws; the text is kept as given.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private PostalType type_ = PostalType.CUSTOM;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public PostalType getType() {
        return type_;
      }
      /**
       * Null throws.
       */
      public Builder setType(PostalType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        type_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          label_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        label_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private Object street_ = "";
      public boolean hasStreet() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public String getStreet() {
        Object ref = street_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          street_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x08.
       */
      public Builder setStreet(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        street_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private Object pobox_ = "";
      public boolean hasPobox() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public String getPobox() {
        Object ref = pobox_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          pobox_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setPobox(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        pobox_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }

      private Object neighborhood_ = "";
      public boolean hasNeighborhood() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public String getNeighborhood() {
        Object ref = neighborhood_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          neighborhood_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setNeighborhood(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        neighborhood_ = value;

        bitField0_ |= 0x00000020;
        return this;
      }

      private Object city_ = "";
      public boolean hasCity() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public String getCity() {
        Object ref = city_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          city_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x40.
       */
      public Builder setCity(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        city_ = value;

        bitField0_ |= 0x00000040;
        return this;
      }

      private Object region_ = "";
      public boolean hasRegion() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public String getRegion() {
        Object ref = region_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          region_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setRegion(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        region_ = value;

        bitField0_ |= 0x00000080;
        return this;
      }

      private Object postcode_ = "";
      public boolean hasPostcode() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      public String getPostcode() {
        Object ref = postcode_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          postcode_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x100.
       */
      public Builder setPostcode(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        postcode_ = value;

        bitField0_ |= 0x00000100;
        return this;
      }

      private Object country_ = "";
      public boolean hasCountry() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public String getCountry() {
        Object ref = country_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          country_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Sets bit 0x200.
       */
      public Builder setCountry(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        country_ = value;

        bitField0_ |= 0x00000200;
        return this;
      }

    }

    static {
      // Creates the empty default postal address at class load.
      defaultInstance = new Postal(true);
      defaultInstance.initFields();
    }
  }

  /**
   * An event row, such as a birthday.
   */
  public static final class Event extends GeneratedMessageLite {
    /**
     * Wire numbers 0 to 3, with BIRTHDAY last at 3.
     */
    public enum EventType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, 0),
      ANNIVERSARY(1, 1),
      OTHER(2, 2),
      BIRTHDAY(3, 3),
      ;

      private static com.google.protobuf.Internal.EnumLiteMap<EventType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<EventType>() {
              public EventType findValueByNumber(int number) {
                return EventType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * Numbers outside 0 to 3 return null.
       */
      public static EventType valueOf(int value) {
        switch (value) {
          case 0: return CUSTOM;
          case 1: return ANNIVERSARY;
          case 2: return OTHER;
          case 3: return BIRTHDAY;
          default: return null;
        }
      }

      private final int value;

      private EventType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Event(Builder builder) {
      super(builder);
    }
    private Event(boolean noInit) {}

    private static final Event defaultInstance;
    public static Event getDefaultInstance() {
      return defaultInstance;
    }

    public Event getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 value, 0x02 type, 0x04 label.
     */
    private int bitField0_;
    /**
     * Field 1. The event's value is free text; nothing here parses it.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Starts as CUSTOM until set or parsed.
     */
    private EventType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public EventType getType() {
      return type_;
    }

    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          label_ = s;
        }
        return s;
      }
    }
    private ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Empty value and label, CUSTOM type.
     */
    private void initFields() {
      value_ = "";
      type_ = EventType.CUSTOM;
      label_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Example: a birthday writes its value under tag 10, then tag 16 and 3.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLabelBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: an 8-byte value with type BIRTHDAY gives (1+1+8) + (1+1) = 12 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getLabelBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Event prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Event, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears all three fields and their bits.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = EventType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000002);
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Event getDefaultInstanceForType() {
        return Event.getDefaultInstance();
      }

      public Event build() {
        Event result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the three has-bits and values into a new Event.
       */
      public Event buildPartial() {
        Event result = new Event(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.label_ = label_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites each field that other has set.
       */
      public Builder mergeFrom(Event other) {
        if (other == Event.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
                // Only numbers 0 to 3 set the type; others leave it as it was.
                case 16: {
                  int rawValue = input.readEnum();
                  EventType value = EventType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000002;
                    type_ = value;
                  }
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  label_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws; the text is stored unchanged.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private EventType type_ = EventType.CUSTOM;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public EventType getType() {
        return type_;
      }
      /**
       * Null throws.
       */
      public Builder setType(EventType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        type_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          label_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        label_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // Creates the empty default event at class load.
      defaultInstance = new Event(true);
      defaultInstance.initFields();
    }
  }

  /**
   * A note row.
   */
  public static final class Note extends GeneratedMessageLite {
    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Note(Builder builder) {
      super(builder);
    }
    private Note(boolean noInit) {}

    private static final Note defaultInstance;
    public static Note getDefaultInstance() {
      return defaultInstance;
    }

    public Note getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * A single has-bit, 0x01, for the note text.
     */
    private int bitField0_;
    /**
     * Field 1, stored as a String or raw bytes like the other text fields.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * The note starts as "".
     */
    private void initFields() {
      value_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * An unset note writes nothing, so its size is 0, and inside a Contact its record is just tag
     * 114 and a zero length.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * A 5-byte note gives 1 + 1 + 5 = 7 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Note prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Note, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Empties the text and clears its bit.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Note getDefaultInstanceForType() {
        return Note.getDefaultInstance();
      }

      public Note build() {
        Note result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the one has-bit and the text into a new Note.
       */
      public Note buildPartial() {
        Note result = new Note(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Takes other's text when it is set; otherwise keeps this builder's.
       */
      public Builder mergeFrom(Note other) {
        if (other == Note.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                // Tag 10 is the only known field; later occurrences replace the earlier text.
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws; "" marks the note present.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

    }

    static {
      // Creates the empty default note at class load.
      defaultInstance = new Note(true);
      defaultInstance.initFields();
    }
  }

  /**
   * A website row.
   */
  public static final class Website extends GeneratedMessageLite {
    /**
     * Eight wire numbers, 0 to 7.
     */
    public enum WebsiteType
        implements com.google.protobuf.Internal.EnumLite {
      CUSTOM(0, 0),
      HOMEPAGE(1, 1),
      BLOG(2, 2),
      PROFILE(3, 3),
      HOME(4, 4),
      WORK(5, 5),
      FTP(6, 6),
      OTHER(7, 7),
      ;

      private static com.google.protobuf.Internal.EnumLiteMap<WebsiteType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<WebsiteType>() {
              public WebsiteType findValueByNumber(int number) {
                return WebsiteType.valueOf(number);
              }
            };

      public final int getNumber() { return value; }

      /**
       * Numbers outside 0 to 7 return null.
       */
      public static WebsiteType valueOf(int value) {
        switch (value) {
          case 0: return CUSTOM;
          case 1: return HOMEPAGE;
          case 2: return BLOG;
          case 3: return PROFILE;
          case 4: return HOME;
          case 5: return WORK;
          case 6: return FTP;
          case 7: return OTHER;
          default: return null;
        }
      }

      private final int value;

      private WebsiteType(int index, int value) {
        this.value = value;
      }
    }

    /**
     * Cached isInitialized; always true.
     */
    private byte memoizedIsInitialized = -1;
    private Website(Builder builder) {
      super(builder);
    }
    private Website(boolean noInit) {}

    private static final Website defaultInstance;
    public static Website getDefaultInstance() {
      return defaultInstance;
    }

    public Website getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Has-bits: 0x01 value, 0x02 type, 0x04 label.
     */
    private int bitField0_;
    /**
     * Field 1, the address text, kept exactly as given.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getValue() {
      Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    private ByteString getValueBytes() {
      Object ref = value_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Starts as CUSTOM until set or parsed.
     */
    private WebsiteType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public WebsiteType getType() {
      return type_;
    }

    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          label_ = s;
        }
        return s;
      }
    }
    private ByteString getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Empty value and label, CUSTOM type.
     */
    private void initFields() {
      value_ = "";
      type_ = WebsiteType.CUSTOM;
      label_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Example: a BLOG address writes its value under tag 10, then tag 16 and 2.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLabelBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: a 12-byte value with type WORK gives (1+1+12) + (1+1) = 16 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getValueBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(2, type_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getLabelBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Website prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Website, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears all three fields and their bits.
       */
      public Builder clear() {
        super.clear();
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = WebsiteType.CUSTOM;
        bitField0_ = (bitField0_ & ~0x00000002);
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Website getDefaultInstanceForType() {
        return Website.getDefaultInstance();
      }

      public Website build() {
        Website result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the three has-bits and values into a new Website.
       */
      public Website buildPartial() {
        Website result = new Website(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.value_ = value_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.label_ = label_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites each field that other has set.
       */
      public Builder mergeFrom(Website other) {
        if (other == Website.getDefaultInstance()) return this;
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasLabel()) {
          setLabel(other.getLabel());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  bitField0_ |= 0x00000001;
                  value_ = input.readBytes();
                  break;
                }
                // Only numbers 0 to 7 set the type; unknown ones are dropped.
                case 16: {
                  int rawValue = input.readEnum();
                  WebsiteType value = WebsiteType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000002;
                    type_ = value;
                  }
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  label_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getValue() {
        Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Null throws; the text is stored as given.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private WebsiteType type_ = WebsiteType.CUSTOM;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public WebsiteType getType() {
        return type_;
      }
      /**
       * Null throws; any WebsiteType is accepted.
       */
      public Builder setType(WebsiteType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        type_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          label_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setLabel(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        label_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // Creates the empty default website at class load.
      defaultInstance = new Website(true);
      defaultInstance.initFields();
    }
  }

}
