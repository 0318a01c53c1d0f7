/*
 * Builds, parses and encodes three protocol buffer lite messages: an MmsSms container with two
 * repeated lists, and two row types, Sms and SmsBookmark, each a flat set of optional strings,
 * integers and two CommonProtos enums. Data enters through a row Builder, by setters or by
 * mergeFrom reading a CodedInputStream. buildPartial freezes it into an immutable message, and it
 * leaves through writeTo, which relies on getSerializedSize memoizing sizes first. Presence of
 * each optional field is one bit in bitField0_, with the same meaning in a message and its
 * builder. Each type's static default instance is the empty value that mergeFrom skips by
 * identity.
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
 * Protocol buffer lite messages for text messages: an MmsSms pool holds the SMS rows and the SMS
 * bookmarks. Fields 20 and 21 of Sms carry the sync action and conflict enums.
 */
public final class SmsProtos {
  /**
   * The outer class only groups the message types and cannot be instantiated from outside.
   */
  private SmsProtos() {
  }

  /**
   * Field 1 holds the messages, field 2 the bookmarks.
   */
  public static final class MmsSms extends GeneratedMessageLite {
    /**
     * Memoized isInitialized result. It becomes 1 on the first call, since nothing here is
     * required.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Used by buildPartial, which assigns both lists right after this constructor returns.
     */
    private MmsSms(Builder builder) {
      super(builder);
    }
    /**
     * Default-instance constructor. The lists stay null until initFields runs in the static block.
     */
    private MmsSms(boolean noInit) {}

    /**
     * Shared empty container, set in the static block. Builder.mergeFrom compares against it by
     * reference.
     */
    private static final MmsSms defaultInstance;
    public static MmsSms getDefaultInstance() {
      return defaultInstance;
    }

    public MmsSms getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Repeated field 1. This list is never mutated after build: it is the empty list, an
     * unmodifiable wrapper from buildPartial, or a list adopted from another built MmsSms.
     */
    private List<Sms> sms_;
    /**
     * Hands out the stored list directly, not a copy, which depends on the immutability of sms_.
     */
    public List<Sms> getSmsList() {
      return sms_;
    }
    public int getSmsCount() {
      return sms_.size();
    }
    public Sms getSms(int index) {
      return sms_.get(index);
    }

    /**
     * Repeated field 2, kept under the same immutability rule as sms_.
     */
    private List<SmsBookmark> smsBookmark_;
    public List<SmsBookmark> getSmsBookmarkList() {
      return smsBookmark_;
    }
    public int getSmsBookmarkCount() {
      return smsBookmark_.size();
    }
    public SmsBookmark getSmsBookmark(int index) {
      return smsBookmark_.get(index);
    }

    /**
     * Empty lists for the default instance, so counts are 0 instead of failing on null.
     */
    private void initFields() {
      sms_ = java.util.Collections.emptyList();
      smsBookmark_ = java.util.Collections.emptyList();
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes all Sms entries as field 1 first, then all bookmarks as field 2, each as a nested
     * message with a length prefix.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Computes and caches this container's size and every row's size, so writeMessage reads each
      // nested length from cache.
      getSerializedSize();
      for (int i = 0; i < sms_.size(); i++) {
        output.writeMessage(1, sms_.get(i));
      }
      for (int i = 0; i < smsBookmark_.size(); i++) {
        output.writeMessage(2, smsBookmark_.get(i));
      }
    }

    /**
     * -1 means the size has not been computed. Since a built container never changes, the first
     * result stays valid.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Each entry costs one tag byte, a varint length and its own size. Example: rows of 100 and
      // 200 bytes give (1 + 1 + 100) + (1 + 2 + 200) = 305, since 200 needs a two-byte varint.
      size = 0;
      for (int i = 0; i < sms_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, sms_.get(i));
      }
      for (int i = 0; i < smsBookmark_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, smsBookmark_.get(i));
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Java serialization writes the replacement object supplied by the superclass in place of this
     * container.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Builder preloaded from prototype. Its lists are shared, immutable, until the first add
     * copies them.
     */
    public static Builder newBuilder(MmsSms prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Builder for the container. In bitField0_, bit 0x1 means sms_ is a privately owned ArrayList
     * and bit 0x2 means the same for smsBookmark_. These bits are ownership flags, not presence
     * flags.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<MmsSms, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      /**
       * Empty hook: there are no nested field builders to prepare.
       */
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Drops both lists and their ownership, so the next add starts a new ArrayList and never
       * touches a list a built MmsSms holds.
       */
      public Builder clear() {
        super.clear();
        sms_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        smsBookmark_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      /**
       * The clone shares the lists frozen by buildPartial with this builder. Each side copies on
       * its first add.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public MmsSms getDefaultInstanceForType() {
        return MmsSms.getDefaultInstance();
      }

      /**
       * The uninitialized branch cannot trigger, because isInitialized is always true.
       */
      public MmsSms build() {
        MmsSms result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * An owned list is wrapped unmodifiable and its bit cleared before being handed to the
       * message. A later add on this builder must then copy, leaving the built container
       * unchanged.
       */
      public MmsSms buildPartial() {
        MmsSms result = new MmsSms(this);
        int from_bitField0_ = bitField0_;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          sms_ = java.util.Collections.unmodifiableList(sms_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.sms_ = sms_;
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          smsBookmark_ = java.util.Collections.unmodifiableList(smsBookmark_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.smsBookmark_ = smsBookmark_;
        return result;
      }

      /**
       * Appends other's messages and bookmarks after this builder's own. An empty builder list
       * adopts other's immutable list without copying; a non-empty one is made mutable and
       * extended with addAll.
       */
      public Builder mergeFrom(MmsSms other) {
        if (other == MmsSms.getDefaultInstance()) return this;
        if (!other.sms_.isEmpty()) {
          if (sms_.isEmpty()) {
            sms_ = other.sms_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureSmsIsMutable();
            sms_.addAll(other.sms_);
          }

        }
        if (!other.smsBookmark_.isEmpty()) {
          if (smsBookmark_.isEmpty()) {
            smsBookmark_ = other.smsBookmark_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureSmsBookmarkIsMutable();
            smsBookmark_.addAll(other.smsBookmark_);
          }

        }
        return this;
      }

      /**
       * Always true: the container declares no required fields.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads nested rows until end of input, appending them in wire order to any rows already
       * present.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              // readTag returns 0 once input is exhausted, which case 0 turns into a normal
              // return.
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  // Unknown fields are skipped. A false result means an end-group tag was read,
                  // which ends this message.
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                // Tag 10 = (1 << 3) | 2: an Sms row, read within its length prefix and then
                // appended.
                case 10: {
                  Sms.Builder subBuilder = Sms.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addSms(subBuilder.buildPartial());
                  break;
                }
                // Tag 18 = (2 << 3) | 2: an SmsBookmark row.
                case 18: {
                  SmsBookmark.Builder subBuilder = SmsBookmark.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addSmsBookmark(subBuilder.buildPartial());
                  break;
                }
              }
            }
      }

      /**
       * Ownership flags for sms_ (0x1) and smsBookmark_ (0x2).
       */
      private int bitField0_;

      private List<Sms> sms_ = java.util.Collections.emptyList();
      /**
       * Must run before any change to sms_. It copies an unowned list into a new ArrayList and
       * records ownership.
       */
      private void ensureSmsIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          sms_ = new ArrayList<Sms>(sms_);
          bitField0_ |= 0x00000001;
         }
      }
      /**
       * Unmodifiable view of the live list, so it reflects later adds on this builder.
       */
      public List<Sms> getSmsList() {
        return java.util.Collections.unmodifiableList(sms_);
      }
      public int getSmsCount() {
        return sms_.size();
      }
      public Sms getSms(int index) {
        return sms_.get(index);
      }
      /**
       * Null is rejected before copy-on-write, so a failed call has no side effect.
       */
      public Builder addSms(Sms value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSmsIsMutable();
        sms_.add(value);

        return this;
      }
      /**
       * Appends the message that builderForValue.build() returns, a snapshot unaffected by later
       * changes to that builder.
       */
      public Builder addSms(
          Sms.Builder builderForValue) {
        ensureSmsIsMutable();
        sms_.add(builderForValue.build());

        return this;
      }

      /**
       * Same ownership scheme as sms_, using bit 0x2.
       */
      private List<SmsBookmark> smsBookmark_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write for smsBookmark_, mirroring ensureSmsIsMutable.
       */
      private void ensureSmsBookmarkIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          smsBookmark_ = new ArrayList<SmsBookmark>(smsBookmark_);
          bitField0_ |= 0x00000002;
         }
      }
      public List<SmsBookmark> getSmsBookmarkList() {
        return java.util.Collections.unmodifiableList(smsBookmark_);
      }
      public int getSmsBookmarkCount() {
        return smsBookmark_.size();
      }
      public SmsBookmark getSmsBookmark(int index) {
        return smsBookmark_.get(index);
      }
      /**
       * Rejects null before touching the list.
       */
      public Builder addSmsBookmark(SmsBookmark value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSmsBookmarkIsMutable();
        smsBookmark_.add(value);

        return this;
      }
      public Builder addSmsBookmark(
          SmsBookmark.Builder builderForValue) {
        ensureSmsBookmarkIsMutable();
        smsBookmark_.add(builderForValue.build());

        return this;
      }

    }

    static {
      // Builds the empty container once, at class load.
      defaultInstance = new MmsSms(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One row of the SMS provider.
   */
  public static final class Sms extends GeneratedMessageLite {
    /**
     * Memoized isInitialized result. It becomes 1, since Sms has no required fields.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Used by buildPartial, which then assigns every field and the presence bits.
     */
    private Sms(Builder builder) {
      super(builder);
    }
    /**
     * Default-instance constructor. Fields are set by initFields from the static block.
     */
    private Sms(boolean noInit) {}

    /**
     * Shared empty Sms, matched by reference in Builder.mergeFrom.
     */
    private static final Sms defaultInstance;
    public static Sms getDefaultInstance() {
      return defaultInstance;
    }

    public Sms getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Presence bits, one per field in declaration order: 0x1 guid up to 0x1000 serviceCenter for
     * fields 1 to 13, then 0x2000 actionType (field 20) and 0x4000 conflictType (field 21). The
     * bits are contiguous even though field numbers 14 to 19 are unused.
     */
    private int bitField0_;
    /**
     * String or raw ByteString. getGuid and getGuidBytes convert it lazily and cache the result.
     */
    private Object guid_;
    public boolean hasGuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Caches the decoded String only when the bytes are valid UTF-8. Invalid bytes are kept for
     * writing and decoded again on each call.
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
     * Encodes a String to UTF-8 once and stores the bytes in place, so size computation and
     * writing share one encoding.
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
     * Field 2, bit 0x2, with the same lazy String/ByteString handling as guid_.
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
     * Field 3, bit 0x4, with the same lazy string handling.
     */
    private Object address_;
    public boolean hasAddress() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getAddress() {
      Object ref = address_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          address_ = s;
        }
        return s;
      }
    }
    private ByteString getAddressBytes() {
      Object ref = address_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        address_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 4, int64. It defaults to 0, so only hasDate tells a stored zero apart from an absent
     * value.
     */
    private long date_;
    public boolean hasDate() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public long getDate() {
      return date_;
    }

    /**
     * Field 5, int64, bit 0x10. An unset value reads as 0.
     */
    private long dateSent_;
    public boolean hasDateSent() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public long getDateSent() {
      return dateSent_;
    }

    /**
     * Field 6, int32, bit 0x20. The code applies no range check, so any int is accepted and
     * encoded.
     */
    private int type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public int getType() {
      return type_;
    }

    /**
     * Field 7, bit 0x40. In Sms the body comes before the subject, the reverse of their order in
     * SmsBookmark.
     */
    private Object body_;
    public boolean hasBody() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public String getBody() {
      Object ref = body_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          body_ = s;
        }
        return s;
      }
    }
    private ByteString getBodyBytes() {
      Object ref = body_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        body_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 8, bit 0x80, with lazy string conversion.
     */
    private Object subject_;
    public boolean hasSubject() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getSubject() {
      Object ref = subject_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          subject_ = s;
        }
        return s;
      }
    }
    private ByteString getSubjectBytes() {
      Object ref = subject_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        subject_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 9, int32, bit 0x100, stored as given.
     */
    private int read_;
    public boolean hasRead() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public int getRead() {
      return read_;
    }

    /**
     * Field 10, int32, bit 0x200.
     */
    private int seen_;
    public boolean hasSeen() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    public int getSeen() {
      return seen_;
    }

    /**
     * Field 11, int32, bit 0x400.
     */
    private int status_;
    public boolean hasStatus() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    public int getStatus() {
      return status_;
    }

    /**
     * Field 12, int32, bit 0x800.
     */
    private int locked_;
    public boolean hasLocked() {
      return ((bitField0_ & 0x00000800) == 0x00000800);
    }
    public int getLocked() {
      return locked_;
    }

    /**
     * Field 13, bit 0x1000, the last string field.
     */
    private Object serviceCenter_;
    public boolean hasServiceCenter() {
      return ((bitField0_ & 0x00001000) == 0x00001000);
    }
    public String getServiceCenter() {
      Object ref = serviceCenter_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          serviceCenter_ = s;
        }
        return s;
      }
    }
    private ByteString getServiceCenterBytes() {
      Object ref = serviceCenter_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        serviceCenter_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 20, an enum encoded by its number. It defaults to UNDEFINE when absent.
     */
    private CommonProtos.ActionType actionType_;
    public boolean hasActionType() {
      return ((bitField0_ & 0x00002000) == 0x00002000);
    }
    public CommonProtos.ActionType getActionType() {
      return actionType_;
    }

    /**
     * Field 21, an enum. It defaults to UNKNOWN when absent.
     */
    private CommonProtos.ConflictType conflictType_;
    public boolean hasConflictType() {
      return ((bitField0_ & 0x00004000) == 0x00004000);
    }
    public CommonProtos.ConflictType getConflictType() {
      return conflictType_;
    }

    /**
     * Defaults for the default instance: empty strings, zeros and the two enum defaults, with no
     * presence bits set.
     */
    private void initFields() {
      guid_ = "";
      luid_ = "";
      address_ = "";
      date_ = 0L;
      dateSent_ = 0L;
      type_ = 0;
      body_ = "";
      subject_ = "";
      read_ = 0;
      seen_ = 0;
      status_ = 0;
      locked_ = 0;
      serviceCenter_ = "";
      actionType_ = CommonProtos.ActionType.UNDEFINE;
      conflictType_ = CommonProtos.ConflictType.UNKNOWN;
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Emits only fields whose bit is set, in ascending field number, so the two enum fields always
     * come last.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Memoizes the size and turns the string fields into cached bytes before writing begins.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getAddressBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt64(4, date_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt64(5, dateSent_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt32(6, type_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getBodyBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getSubjectBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeInt32(9, read_);
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeInt32(10, seen_);
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeInt32(11, status_);
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        output.writeInt32(12, locked_);
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        output.writeBytes(13, getServiceCenterBytes());
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        // The enum goes on the wire as its numeric value, not its name.
        output.writeEnum(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        output.writeEnum(21, conflictType_.getNumber());
      }
    }

    /**
     * -1 marks the size as not computed. A built Sms never changes, so one computation serves all
     * later calls.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Example: type = -1 costs 1 tag byte + 10 varint bytes = 11, because negative int32 values
      // are sign-extended to 64 bits. An enum field needs a 2-byte tag, since 20 << 3 = 160
      // exceeds 127.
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
          .computeBytesSize(3, getAddressBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(4, date_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(5, dateSent_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(6, type_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, getBodyBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getSubjectBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(9, read_);
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(10, seen_);
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(11, status_);
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(12, locked_);
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(13, getServiceCenterBytes());
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(21, conflictType_.getNumber());
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Java serialization writes the superclass's replacement object in place of this row.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Fresh builder holding prototype's set fields. Unset fields keep the builder defaults.
     */
    public static Builder newBuilder(Sms prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Mutable builder for one Sms. Each setter stores its value and sets the matching presence
     * bit, with the same bit layout as the message.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<Sms, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      /**
       * Empty hook: there are no nested builders.
       */
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Restores every default (empty strings, 0, UNDEFINE, UNKNOWN) and clears all fifteen
       * presence bits.
       */
      public Builder clear() {
        super.clear();
        guid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        luid_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        address_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        date_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000008);
        dateSent_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000010);
        type_ = 0;
        bitField0_ = (bitField0_ & ~0x00000020);
        body_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        subject_ = "";
        bitField0_ = (bitField0_ & ~0x00000080);
        read_ = 0;
        bitField0_ = (bitField0_ & ~0x00000100);
        seen_ = 0;
        bitField0_ = (bitField0_ & ~0x00000200);
        status_ = 0;
        bitField0_ = (bitField0_ & ~0x00000400);
        locked_ = 0;
        bitField0_ = (bitField0_ & ~0x00000800);
        serviceCenter_ = "";
        bitField0_ = (bitField0_ & ~0x00001000);
        actionType_ = CommonProtos.ActionType.UNDEFINE;
        bitField0_ = (bitField0_ & ~0x00002000);
        conflictType_ = CommonProtos.ConflictType.UNKNOWN;
        bitField0_ = (bitField0_ & ~0x00004000);
        return this;
      }

      /**
       * buildPartial leaves this builder unchanged. The snapshot's set fields are copied into a
       * new builder.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Sms getDefaultInstanceForType() {
        return Sms.getDefaultInstance();
      }

      /**
       * The uninitialized branch cannot run, because isInitialized returns true unconditionally.
       */
      public Sms build() {
        Sms result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies every value regardless of presence, but carries over only the bits that are set.
       * Unset fields therefore hold defaults and are omitted on write.
       */
      public Sms buildPartial() {
        Sms result = new Sms(this);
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
        result.address_ = address_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.date_ = date_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.dateSent_ = dateSent_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.body_ = body_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.subject_ = subject_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.read_ = read_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000200;
        }
        result.seen_ = seen_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000400;
        }
        result.status_ = status_;
        if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
          to_bitField0_ |= 0x00000800;
        }
        result.locked_ = locked_;
        if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
          to_bitField0_ |= 0x00001000;
        }
        result.serviceCenter_ = serviceCenter_;
        if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
          to_bitField0_ |= 0x00002000;
        }
        result.actionType_ = actionType_;
        if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
          to_bitField0_ |= 0x00004000;
        }
        result.conflictType_ = conflictType_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites a field only when other marks it present. Example: a builder with body "hi"
       * merged with a row that sets only read = 1 keeps body "hi" and gains read = 1.
       */
      public Builder mergeFrom(Sms other) {
        if (other == Sms.getDefaultInstance()) return this;
        if (other.hasGuid()) {
          setGuid(other.getGuid());
        }
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasAddress()) {
          setAddress(other.getAddress());
        }
        if (other.hasDate()) {
          setDate(other.getDate());
        }
        if (other.hasDateSent()) {
          setDateSent(other.getDateSent());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasBody()) {
          setBody(other.getBody());
        }
        if (other.hasSubject()) {
          setSubject(other.getSubject());
        }
        if (other.hasRead()) {
          setRead(other.getRead());
        }
        if (other.hasSeen()) {
          setSeen(other.getSeen());
        }
        if (other.hasStatus()) {
          setStatus(other.getStatus());
        }
        if (other.hasLocked()) {
          setLocked(other.getLocked());
        }
        if (other.hasServiceCenter()) {
          setServiceCenter(other.getServiceCenter());
        }
        if (other.hasActionType()) {
          setActionType(other.getActionType());
        }
        if (other.hasConflictType()) {
          setConflictType(other.getConflictType());
        }
        return this;
      }

      /**
       * Always true: no field of Sms is required.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses fields until end of input. When a field appears more than once, the last value read
       * wins.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              // The tag combines field number and wire type as (number << 3) | type. A tag of 0
              // means end of input.
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  // Unknown or skipped fields are discarded. A false return means an end-group
                  // tag, which ends this row.
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                // Tag 10 = (1 << 3) | 2: the guid, kept as raw bytes until a getter decodes it.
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
                  address_ = input.readBytes();
                  break;
                }
                // Tag 32 = (4 << 3) | 0, a varint: the date as int64.
                case 32: {
                  bitField0_ |= 0x00000008;
                  date_ = input.readInt64();
                  break;
                }
                // Tag 40 = (5 << 3) | 0: dateSent.
                case 40: {
                  bitField0_ |= 0x00000010;
                  dateSent_ = input.readInt64();
                  break;
                }
                // Tag 48 = (6 << 3) | 0: type as int32.
                case 48: {
                  bitField0_ |= 0x00000020;
                  type_ = input.readInt32();
                  break;
                }
                // Tag 58 = (7 << 3) | 2: the body bytes.
                case 58: {
                  bitField0_ |= 0x00000040;
                  body_ = input.readBytes();
                  break;
                }
                // Tag 66 = (8 << 3) | 2: the subject bytes.
                case 66: {
                  bitField0_ |= 0x00000080;
                  subject_ = input.readBytes();
                  break;
                }
                // Tags 72, 80, 88 and 96 are fields 9 to 12, all varint int32.
                case 72: {
                  bitField0_ |= 0x00000100;
                  read_ = input.readInt32();
                  break;
                }
                case 80: {
                  bitField0_ |= 0x00000200;
                  seen_ = input.readInt32();
                  break;
                }
                case 88: {
                  bitField0_ |= 0x00000400;
                  status_ = input.readInt32();
                  break;
                }
                case 96: {
                  bitField0_ |= 0x00000800;
                  locked_ = input.readInt32();
                  break;
                }
                // Tag 106 = (13 << 3) | 2 = 104 + 2: serviceCenter.
                case 106: {
                  bitField0_ |= 0x00001000;
                  serviceCenter_ = input.readBytes();
                  break;
                }
                // Tag 160 = (20 << 3) | 0: the action enum number.
                case 160: {
                  int rawValue = input.readEnum();
                  CommonProtos.ActionType value = CommonProtos.ActionType.valueOf(rawValue);
                  // When valueOf yields null for the number read, the field and its bit stay as
                  // they were, and the value is dropped.
                  if (value != null) {
                    bitField0_ |= 0x00002000;
                    actionType_ = value;
                  }
                  break;
                }
                // Tag 168 = (21 << 3) | 0: the conflict enum number. It gets the same null check,
                // so an unrecognised number leaves the field unset.
                case 168: {
                  int rawValue = input.readEnum();
                  CommonProtos.ConflictType value = CommonProtos.ConflictType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00004000;
                    conflictType_ = value;
                  }
                  break;
                }
              }
            }
      }

      /**
       * Presence bits, laid out as in the message.
       */
      private int bitField0_;

      private Object guid_ = "";
      public boolean hasGuid() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes the raw bytes as UTF-8 and caches the String unconditionally, without the validity
       * check the message getter makes.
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
       * Rejects null. Any String, including the empty one, marks the field present.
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

      private Object address_ = "";
      public boolean hasAddress() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getAddress() {
        Object ref = address_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          address_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setAddress(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        address_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      /**
       * Builder copy of field 4, defaulting to 0 until setDate or parsing sets it.
       */
      private long date_ = 0L;
      public boolean hasDate() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public long getDate() {
        return date_;
      }
      /**
       * Accepts any long with no validation, and sets the presence bit even for 0.
       */
      public Builder setDate(long value) {
        date_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private long dateSent_ = 0L;
      public boolean hasDateSent() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public long getDateSent() {
        return dateSent_;
      }
      public Builder setDateSent(long value) {
        dateSent_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }

      private int type_ = 0;
      public boolean hasType() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public int getType() {
        return type_;
      }
      /**
       * Any int is stored. A negative value will encode as a 10-byte varint.
       */
      public Builder setType(int value) {
        type_ = value;

        bitField0_ |= 0x00000020;
        return this;
      }

      private Object body_ = "";
      public boolean hasBody() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public String getBody() {
        Object ref = body_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          body_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Rejects null and marks the body present, even when the body is empty.
       */
      public Builder setBody(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        body_ = value;

        bitField0_ |= 0x00000040;
        return this;
      }

      private Object subject_ = "";
      public boolean hasSubject() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public String getSubject() {
        Object ref = subject_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          subject_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setSubject(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        subject_ = value;

        bitField0_ |= 0x00000080;
        return this;
      }

      private int read_ = 0;
      public boolean hasRead() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      public int getRead() {
        return read_;
      }
      /**
       * Stores the int as given and marks field 9 present.
       */
      public Builder setRead(int value) {
        read_ = value;

        bitField0_ |= 0x00000100;
        return this;
      }

      private int seen_ = 0;
      public boolean hasSeen() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public int getSeen() {
        return seen_;
      }
      /**
       * Stores the int and marks field 10 present.
       */
      public Builder setSeen(int value) {
        seen_ = value;

        bitField0_ |= 0x00000200;
        return this;
      }

      private int status_ = 0;
      public boolean hasStatus() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      public int getStatus() {
        return status_;
      }
      /**
       * Stores the int and marks field 11 present.
       */
      public Builder setStatus(int value) {
        status_ = value;

        bitField0_ |= 0x00000400;
        return this;
      }

      private int locked_ = 0;
      public boolean hasLocked() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
      }
      public int getLocked() {
        return locked_;
      }
      /**
       * Stores the int and marks field 12 present.
       */
      public Builder setLocked(int value) {
        locked_ = value;

        bitField0_ |= 0x00000800;
        return this;
      }

      private Object serviceCenter_ = "";
      public boolean hasServiceCenter() {
        return ((bitField0_ & 0x00001000) == 0x00001000);
      }
      public String getServiceCenter() {
        Object ref = serviceCenter_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          serviceCenter_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Rejects null, then stores the value and sets bit 0x1000.
       */
      public Builder setServiceCenter(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        serviceCenter_ = value;

        bitField0_ |= 0x00001000;
        return this;
      }

      /**
       * Starts at UNDEFINE with its bit clear, so the enum is not written until it is set.
       */
      private CommonProtos.ActionType actionType_ = CommonProtos.ActionType.UNDEFINE;
      public boolean hasActionType() {
        return ((bitField0_ & 0x00002000) == 0x00002000);
      }
      public CommonProtos.ActionType getActionType() {
        return actionType_;
      }
      /**
       * A non-null enum is required. Its number is what writeTo emits.
       */
      public Builder setActionType(CommonProtos.ActionType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        actionType_ = value;

        bitField0_ |= 0x00002000;
        return this;
      }

      private CommonProtos.ConflictType conflictType_ = CommonProtos.ConflictType.UNKNOWN;
      public boolean hasConflictType() {
        return ((bitField0_ & 0x00004000) == 0x00004000);
      }
      public CommonProtos.ConflictType getConflictType() {
        return conflictType_;
      }
      /**
       * A non-null enum is required, and setting it turns on bit 0x4000.
       */
      public Builder setConflictType(CommonProtos.ConflictType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        conflictType_ = value;

        bitField0_ |= 0x00004000;
        return this;
      }

    }

    static {
      // Creates the shared empty Sms once, at class load.
      defaultInstance = new Sms(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One row of the SMS bookmark table.
   */
  public static final class SmsBookmark extends GeneratedMessageLite {
    /**
     * Memoized isInitialized result. It always ends at 1, since no field is required.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Used by buildPartial, which fills the fields and presence bits afterward.
     */
    private SmsBookmark(Builder builder) {
      super(builder);
    }
    /**
     * Default-instance constructor, completed by initFields in the static block.
     */
    private SmsBookmark(boolean noInit) {}

    /**
     * Shared empty bookmark, matched by reference in Builder.mergeFrom.
     */
    private static final SmsBookmark defaultInstance;
    public static SmsBookmark getDefaultInstance() {
      return defaultInstance;
    }

    public SmsBookmark getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Presence bits: 0x1 guid, 0x2 luid, 0x4 fromName, 0x8 address, 0x10 subject, 0x20 body, 0x40
     * markDate, 0x80 forward, 0x100 status (fields 1 to 9), then 0x200 actionType (field 20) and
     * 0x400 conflictType (field 21).
     */
    private int bitField0_;
    /**
     * String or raw ByteString, converted lazily in either direction.
     */
    private Object guid_;
    public boolean hasGuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Caches the decoded String only when the bytes are valid UTF-8. Otherwise the original bytes
     * remain for writing.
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
     * Stores the UTF-8 encoding in place of the String so the size and write passes encode it
     * once.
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
     * Field 2, bit 0x2, with lazy string handling.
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
     * Field 3, bit 0x4, with the same lazy conversion.
     */
    private Object fromName_;
    public boolean hasFromName() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getFromName() {
      Object ref = fromName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          fromName_ = s;
        }
        return s;
      }
    }
    private ByteString getFromNameBytes() {
      Object ref = fromName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        fromName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 4, bit 0x8. Its field number differs from Sms, where the address is field 3.
     */
    private Object address_;
    public boolean hasAddress() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public String getAddress() {
      Object ref = address_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          address_ = s;
        }
        return s;
      }
    }
    private ByteString getAddressBytes() {
      Object ref = address_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        address_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 5, bit 0x10. In bookmarks the subject precedes the body, the reverse of Sms.
     */
    private Object subject_;
    public boolean hasSubject() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public String getSubject() {
      Object ref = subject_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          subject_ = s;
        }
        return s;
      }
    }
    private ByteString getSubjectBytes() {
      Object ref = subject_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        subject_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 6, bit 0x20.
     */
    private Object body_;
    public boolean hasBody() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public String getBody() {
      Object ref = body_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          body_ = s;
        }
        return s;
      }
    }
    private ByteString getBodyBytes() {
      Object ref = body_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        body_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 7, int64. Only hasMarkDate separates a stored 0 from an absent value.
     */
    private long markDate_;
    public boolean hasMarkDate() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public long getMarkDate() {
      return markDate_;
    }

    /**
     * Field 8, int32, bit 0x80, stored as given.
     */
    private int forward_;
    public boolean hasForward() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public int getForward() {
      return forward_;
    }

    /**
     * Field 9, int32, bit 0x100.
     */
    private int status_;
    public boolean hasStatus() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public int getStatus() {
      return status_;
    }

    /**
     * Field 20, enum, defaulting to UNDEFINE when unset.
     */
    private CommonProtos.ActionType actionType_;
    public boolean hasActionType() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    public CommonProtos.ActionType getActionType() {
      return actionType_;
    }

    /**
     * Field 21, enum, defaulting to UNKNOWN when unset.
     */
    private CommonProtos.ConflictType conflictType_;
    public boolean hasConflictType() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    public CommonProtos.ConflictType getConflictType() {
      return conflictType_;
    }

    /**
     * Defaults for the empty bookmark: empty strings, zeros and the enum defaults, with no bits
     * set.
     */
    private void initFields() {
      guid_ = "";
      luid_ = "";
      fromName_ = "";
      address_ = "";
      subject_ = "";
      body_ = "";
      markDate_ = 0L;
      forward_ = 0;
      status_ = 0;
      actionType_ = CommonProtos.ActionType.UNDEFINE;
      conflictType_ = CommonProtos.ConflictType.UNKNOWN;
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes set fields only, in ascending field number, ending with the two enums.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Memoizes the size first, which also caches each string field's encoded bytes for the
      // writes below.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getFromNameBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getAddressBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getSubjectBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeBytes(6, getBodyBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeInt64(7, markDate_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeInt32(8, forward_);
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeInt32(9, status_);
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeEnum(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeEnum(21, conflictType_.getNumber());
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Example: fromName "Al" and forward = 1 give (1 + 1 + 2) + (1 + 1) = 6 bytes.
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
          .computeBytesSize(3, getFromNameBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getAddressBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getSubjectBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(6, getBodyBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(7, markDate_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(8, forward_);
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(9, status_);
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(21, conflictType_.getNumber());
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Java serialization writes the superclass's replacement object instead of this bookmark.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Fresh builder preloaded with prototype's set fields.
     */
    public static Builder newBuilder(SmsBookmark prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Mutable builder for one bookmark. Setters store a value and set its presence bit, with the
     * layout shared with the message.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<SmsBookmark, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Returns every field to its default and clears all eleven presence bits.
       */
      public Builder clear() {
        super.clear();
        guid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        luid_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        fromName_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        address_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        subject_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        body_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        markDate_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000040);
        forward_ = 0;
        bitField0_ = (bitField0_ & ~0x00000080);
        status_ = 0;
        bitField0_ = (bitField0_ & ~0x00000100);
        actionType_ = CommonProtos.ActionType.UNDEFINE;
        bitField0_ = (bitField0_ & ~0x00000200);
        conflictType_ = CommonProtos.ConflictType.UNKNOWN;
        bitField0_ = (bitField0_ & ~0x00000400);
        return this;
      }

      /**
       * Copies the present fields of a buildPartial snapshot into a fresh builder. This builder is
       * not reset.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public SmsBookmark getDefaultInstanceForType() {
        return SmsBookmark.getDefaultInstance();
      }

      /**
       * The exception branch cannot run, since isInitialized always returns true.
       */
      public SmsBookmark build() {
        SmsBookmark result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies all values but only the presence bits that are set, so unset fields carry defaults
       * that writeTo skips.
       */
      public SmsBookmark buildPartial() {
        SmsBookmark result = new SmsBookmark(this);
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
        result.fromName_ = fromName_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.address_ = address_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.subject_ = subject_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.body_ = body_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.markDate_ = markDate_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.forward_ = forward_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.status_ = status_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000200;
        }
        result.actionType_ = actionType_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000400;
        }
        result.conflictType_ = conflictType_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Replaces this builder's value for each field other marks present and leaves the rest
       * alone. Merging the default instance returns at once.
       */
      public Builder mergeFrom(SmsBookmark other) {
        if (other == SmsBookmark.getDefaultInstance()) return this;
        if (other.hasGuid()) {
          setGuid(other.getGuid());
        }
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasFromName()) {
          setFromName(other.getFromName());
        }
        if (other.hasAddress()) {
          setAddress(other.getAddress());
        }
        if (other.hasSubject()) {
          setSubject(other.getSubject());
        }
        if (other.hasBody()) {
          setBody(other.getBody());
        }
        if (other.hasMarkDate()) {
          setMarkDate(other.getMarkDate());
        }
        if (other.hasForward()) {
          setForward(other.getForward());
        }
        if (other.hasStatus()) {
          setStatus(other.getStatus());
        }
        if (other.hasActionType()) {
          setActionType(other.getActionType());
        }
        if (other.hasConflictType()) {
          setConflictType(other.getConflictType());
        }
        return this;
      }

      /**
       * Always true: SmsBookmark has no required fields.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads until end of input or an end-group tag. A repeated field keeps its last value, and
       * unknown fields are skipped.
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
                // Tags 10, 18 and 26 are fields 1 to 3, length-delimited (wire type 2), kept as
                // raw bytes.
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
                  fromName_ = input.readBytes();
                  break;
                }
                // Tag 34 = (4 << 3) | 2: the address.
                case 34: {
                  bitField0_ |= 0x00000008;
                  address_ = input.readBytes();
                  break;
                }
                // Tag 42 = (5 << 3) | 2: the subject.
                case 42: {
                  bitField0_ |= 0x00000010;
                  subject_ = input.readBytes();
                  break;
                }
                // Tag 50 = (6 << 3) | 2: the body.
                case 50: {
                  bitField0_ |= 0x00000020;
                  body_ = input.readBytes();
                  break;
                }
                // Tag 56 = (7 << 3) | 0: markDate as an int64 varint.
                case 56: {
                  bitField0_ |= 0x00000040;
                  markDate_ = input.readInt64();
                  break;
                }
                // Tag 64 = (8 << 3) | 0: forward as int32.
                case 64: {
                  bitField0_ |= 0x00000080;
                  forward_ = input.readInt32();
                  break;
                }
                // Tag 72 = (9 << 3) | 0: status.
                case 72: {
                  bitField0_ |= 0x00000100;
                  status_ = input.readInt32();
                  break;
                }
                // Tag 160 = (20 << 3) | 0. An enum number that valueOf maps to null leaves
                // actionType and its bit unchanged.
                case 160: {
                  int rawValue = input.readEnum();
                  CommonProtos.ActionType value = CommonProtos.ActionType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000200;
                    actionType_ = value;
                  }
                  break;
                }
                // Tag 168 = (21 << 3) | 0, with the same null check for the conflict enum.
                case 168: {
                  int rawValue = input.readEnum();
                  CommonProtos.ConflictType value = CommonProtos.ConflictType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000400;
                    conflictType_ = value;
                  }
                  break;
                }
              }
            }
      }

      /**
       * Presence bits, laid out as in the message.
       */
      private int bitField0_;

      private Object guid_ = "";
      public boolean hasGuid() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes and caches the String without the UTF-8 check the message getter performs.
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
       * Null is rejected. The empty string still counts as set and is written with a zero length.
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

      private Object fromName_ = "";
      public boolean hasFromName() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getFromName() {
        Object ref = fromName_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          fromName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Stores fromName and sets bit 0x4 once null is ruled out.
       */
      public Builder setFromName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        fromName_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private Object address_ = "";
      public boolean hasAddress() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public String getAddress() {
        Object ref = address_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          address_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setAddress(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        address_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private Object subject_ = "";
      public boolean hasSubject() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public String getSubject() {
        Object ref = subject_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          subject_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setSubject(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        subject_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }

      private Object body_ = "";
      public boolean hasBody() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public String getBody() {
        Object ref = body_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          body_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setBody(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        body_ = value;

        bitField0_ |= 0x00000020;
        return this;
      }

      private long markDate_ = 0L;
      public boolean hasMarkDate() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public long getMarkDate() {
        return markDate_;
      }
      /**
       * Takes any long and marks field 7 present, including for 0.
       */
      public Builder setMarkDate(long value) {
        markDate_ = value;

        bitField0_ |= 0x00000040;
        return this;
      }

      private int forward_ = 0;
      public boolean hasForward() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public int getForward() {
        return forward_;
      }
      /**
       * Stores the int unchecked and marks field 8 present.
       */
      public Builder setForward(int value) {
        forward_ = value;

        bitField0_ |= 0x00000080;
        return this;
      }

      private int status_ = 0;
      public boolean hasStatus() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      public int getStatus() {
        return status_;
      }
      /**
       * Stores the int unchecked and marks field 9 present.
       */
      public Builder setStatus(int value) {
        status_ = value;

        bitField0_ |= 0x00000100;
        return this;
      }

      private CommonProtos.ActionType actionType_ = CommonProtos.ActionType.UNDEFINE;
      public boolean hasActionType() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public CommonProtos.ActionType getActionType() {
        return actionType_;
      }
      /**
       * Requires a non-null enum and sets bit 0x200.
       */
      public Builder setActionType(CommonProtos.ActionType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        actionType_ = value;

        bitField0_ |= 0x00000200;
        return this;
      }

      private CommonProtos.ConflictType conflictType_ = CommonProtos.ConflictType.UNKNOWN;
      public boolean hasConflictType() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      public CommonProtos.ConflictType getConflictType() {
        return conflictType_;
      }
      /**
       * Requires a non-null enum and sets bit 0x400.
       */
      public Builder setConflictType(CommonProtos.ConflictType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        conflictType_ = value;

        bitField0_ |= 0x00000400;
        return this;
      }

    }

    static {
      // Creates the shared empty bookmark once, at class load.
      defaultInstance = new SmsBookmark(true);
      defaultInstance.initFields();
    }
  }

}
