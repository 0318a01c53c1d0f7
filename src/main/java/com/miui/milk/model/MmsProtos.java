/*
 * Defines the protocol buffer lite wire format for a collection of multimedia messages. An
 * MmsCollection holds repeated Pdu records, and each Pdu holds message metadata, three address
 * lists and repeated PduPart records. Each of the three message types has an immutable instance
 * whose presence bits live in bitField0_, plus a Builder that collects values, hands them to a new
 * instance in buildPartial, and fills itself either from another instance or by parsing a
 * CodedInputStream tag by tag. Writing calls getSerializedSize before writeTo emits anything, so
 * the cached sizes of nested messages are ready when their length prefixes are written. String
 * fields hold either a String or a ByteString and switch between the two forms lazily, while list
 * fields are shared copy-on-write between builders and built instances.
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
 * Protocol buffer lite messages for multimedia messages: an MmsCollection holds one Pdu per
 * message, with its addresses and parts. A part's data is kept as a file in the attachment
 * folder, named by attachName.
 */
public final class MmsProtos {
  /**
   * Holds only the nested message types, so the private constructor keeps the outer class from
   * being instantiated.
   */
  private MmsProtos() {
  }

  /**
   * Field 1 holds the messages.
   */
  public static final class MmsCollection extends GeneratedMessageLite {
    /**
     * Caches the isInitialized answer: -1 means not yet computed and 1 means true; with no
     * required fields it never becomes anything else.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Used by buildPartial, which assigns pdus_ right after construction, so a freshly constructed
     * instance has no usable fields until that method returns.
     */
    private MmsCollection(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance; pdus_ stays null until the static block calls
     * initFields.
     */
    private MmsCollection(boolean noInit) {}

    /**
     * Shared empty collection, returned by getDefaultInstance and used by mergeFrom as a quick
     * identity check for "nothing to merge".
     */
    private static final MmsCollection defaultInstance;
    public static MmsCollection getDefaultInstance() {
      return defaultInstance;
    }

    public MmsCollection getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Holds the shared empty list, the list from a merged message, or the builder's list wrapped
     * by buildPartial in an unmodifiable view; getPdusList returns it directly, and callers can't
     * change it through that reference.
     */
    private List<Pdu> pdus_;
    public List<Pdu> getPdusList() {
      return pdus_;
    }
    public int getPdusCount() {
      return pdus_.size();
    }
    /**
     * Delegates to List.get, so an index outside 0..getPdusCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public Pdu getPdus(int index) {
      return pdus_.get(index);
    }

    /**
     * Gives the default instance an empty but non-null list, so getPdusCount and the write loops
     * work on it without null checks.
     */
    private void initFields() {
      pdus_ = java.util.Collections.emptyList();
    }
    /**
     * The cached byte saves nothing but a branch here: there are no required fields to check, so
     * the first call stores 1 and every call returns true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes each Pdu as field 1 in list order, so parsing the output with Builder.mergeFrom
     * restores the same order.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fills memoizedSerializedSize here and, through computeMessageSize, in every nested Pdu and
      // PduPart, so writeMessage can take each length prefix from the cache instead of walking the
      // tree again.
      getSerializedSize();
      for (int i = 0; i < pdus_.size(); i++) {
        // writeMessage emits the tag byte 10, the nested message's size as a varint, then the
        // nested fields, which is why the sizes must already be known.
        output.writeMessage(1, pdus_.get(i));
      }
    }

    /**
     * -1 marks "not computed"; a real size is zero or more, so the two can't be confused.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Sums tag, length prefix and body for every Pdu; for example, one Pdu whose own size is 5
     * costs 1 tag byte + 1 length byte + 5 = 7 bytes, and an empty list gives 0.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < pdus_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, pdus_.get(i));
      }
      // Caching is sound because a built instance never changes after buildPartial returns; a
      // changed list would leave this value stale.
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Routes Java serialization through the superclass's writeReplace, so the stream holds what
     * GeneratedMessageLite chooses to write instead of these private fields.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * The new builder starts by sharing the prototype's list without copying; its first add copies
     * the list, so the prototype is never altered.
     */
    public static Builder newBuilder(MmsCollection prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Same as newBuilder(this): the builder begins with this instance's Pdus and leaves this
     * instance untouched.
     */
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<MmsCollection, Builder> {
      /**
       * The empty hook keeps construction the same shape as the other builders; all state comes
       * from field initializers.
       */
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Points back at the shared empty list and drops the ownership bit, so the next add
       * allocates a fresh ArrayList instead of writing into a list a built message may share.
       */
      public Builder clear() {
        super.clear();
        pdus_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      /**
       * buildPartial freezes this builder's list as a side effect, so after cloning, both this
       * builder and the clone copy the list before their next add and can't disturb each other.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public MmsCollection getDefaultInstanceForType() {
        return MmsCollection.getDefaultInstance();
      }

      /**
       * Can't throw in practice, since isInitialized on the result returns true; build and
       * buildPartial give the same result here.
       */
      public MmsCollection build() {
        MmsCollection result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Hands the builder's list to the new instance without copying it; the unmodifiable wrap and
       * cleared bit below make the builder copy before any later add, so the built instance's list
       * stays fixed.
       */
      public MmsCollection buildPartial() {
        MmsCollection result = new MmsCollection(this);
        int from_bitField0_ = bitField0_;
        // Wraps the list only when the builder owns an ArrayList; a borrowed list is already
        // unmodifiable or the shared empty list and is passed on as it is.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          pdus_ = java.util.Collections.unmodifiableList(pdus_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.pdus_ = pdus_;
        return result;
      }

      /**
       * Appends the other collection's Pdus after the ones already here, so merging A then B keeps
       * A's records first.
       */
      public Builder mergeFrom(MmsCollection other) {
        // Identity check only: a different instance that is just as empty still goes through the
        // list logic below, with the same result.
        if (other == MmsCollection.getDefaultInstance()) return this;
        if (!other.pdus_.isEmpty()) {
          // When this builder has nothing yet, it borrows the other list instead of copying it,
          // and clears the ownership bit so an add later copies first.
          if (pdus_.isEmpty()) {
            pdus_ = other.pdus_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Makes sure this builder owns a private ArrayList before addAll, since the current
            // list may be borrowed or unmodifiable.
            ensurePdusIsMutable();
            pdus_.addAll(other.pdus_);
          }

        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tags until readTag returns 0 at end of input, or until parseUnknownField reports a
       * group end; each tag is the field number shifted left three bits plus the wire type.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  // Tag 0 means the input ran out, which is the normal end of a top-level message.
                  return this;
                default: {
                  // Tags this class doesn't know are handed to the superclass to skip; a false
                  // return, such as on an end-group tag, ends parsing at this level.
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                // Tag 10 is field 1 with wire type 2 (length-delimited): 1 << 3 | 2 = 10.
                case 10: {
                  Pdu.Builder subBuilder = Pdu.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  // Each occurrence of field 1 becomes its own Pdu appended to the list; repeated
                  // occurrences are never merged into one record.
                  addPdus(subBuilder.buildPartial());
                  break;
                }
              }
            }
      }

      /**
       * Only bit 0x1 is used, and it means pdus_ is an ArrayList this builder owns and may change
       * in place.
       */
      private int bitField0_;

      /**
       * Starts as the shared immutable empty list; nothing is allocated until the first add.
       */
      private List<Pdu> pdus_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write step: when the ownership bit is clear, the current list is copied into a new
       * ArrayList and the bit is set, so at most one copy happens until buildPartial or clear
       * releases it again.
       */
      private void ensurePdusIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          pdus_ = new ArrayList<Pdu>(pdus_);
          bitField0_ |= 0x00000001;
         }
      }
      /**
       * Returns a read-only view of the current list; it reflects later adds only while the
       * builder keeps writing to that same ArrayList, not after a copy-on-write swap.
       */
      public List<Pdu> getPdusList() {
        return java.util.Collections.unmodifiableList(pdus_);
      }
      public int getPdusCount() {
        return pdus_.size();
      }
      public Pdu getPdus(int index) {
        return pdus_.get(index);
      }
      /**
       * Rejects null at once, since a null element would fail later inside getSerializedSize or
       * writeTo.
       */
      public Builder addPdus(Pdu value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePdusIsMutable();
        pdus_.add(value);

        return this;
      }
      /**
       * Calls build on the given builder, which can't fail because there are no required fields,
       * and appends the resulting Pdu.
       */
      public Builder addPdus(
          Pdu.Builder builderForValue) {
        ensurePdusIsMutable();
        pdus_.add(builderForValue.build());

        return this;
      }

    }

    static {
      // Creates the default instance through the no-init constructor and then fills its fields;
      // its bitField0_ stays 0, so every has method on it returns false.
      defaultInstance = new MmsCollection(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One row of the MMS provider with its addresses and parts.
   */
  public static final class Pdu extends GeneratedMessageLite {
    /**
     * Cached answer for isInitialized: -1 until first asked, then 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Filled in field by field by Builder.buildPartial right after this constructor runs.
     */
    private Pdu(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance; initFields must run before any getter is used, or the
     * Object and list fields are null.
     */
    private Pdu(boolean noInit) {}

    /**
     * Shared instance with all fields at defaults, returned by getDefaultInstance and compared by
     * identity in Builder.mergeFrom.
     */
    private static final Pdu defaultInstance;
    public static Pdu getDefaultInstance() {
      return defaultInstance;
    }

    public Pdu getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Presence bits for the 23 singular fields: field n uses bit n-1, so luid (field 1) is 0x1 and
     * exp (field 23) is 0x400000; writeTo and getSerializedSize skip any field whose bit is clear.
     */
    private int bitField0_;
    /**
     * Holds either a String, set through the builder, or the raw ByteString read off the wire;
     * getLuid and getLuidBytes switch it between the two forms.
     */
    private Object luid_;
    public boolean hasLuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Decodes the raw bytes on first access and keeps the String only when the bytes are valid
     * UTF-8; otherwise the original bytes stay in place, so writeTo emits them unchanged while
     * each call decodes them again.
     */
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
    /**
     * Encodes a String once and keeps the ByteString, so getSerializedSize and then writeTo share
     * one encoding.
     */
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
     * Field 2, int64; 0 when unset, so use hasDate rather than the value to tell "absent" from
     * "zero".
     */
    private long date_;
    public boolean hasDate() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Returns the stored value even when hasDate is false, in which case it is the 0 set by
     * initFields or passed on from the builder.
     */
    public long getDate() {
      return date_;
    }

    private long dateSent_;
    public boolean hasDateSent() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public long getDateSent() {
      return dateSent_;
    }

    /**
     * Field 4, int32; like the other int fields here, any value including negatives is kept
     * exactly, though a negative one costs 10 bytes on the wire.
     */
    private int msgBox_;
    public boolean hasMsgBox() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getMsgBox() {
      return msgBox_;
    }

    private int read_;
    public boolean hasRead() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public int getRead() {
      return read_;
    }

    private int seen_;
    public boolean hasSeen() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public int getSeen() {
      return seen_;
    }

    /**
     * Field 7; stored in the same String-or-ByteString form as luid_ and converted by getSub and
     * getSubBytes in the same lazy way.
     */
    private Object sub_;
    public boolean hasSub() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    /**
     * Decodes lazily and keeps the String only for valid UTF-8 bytes, the same rule as getLuid.
     */
    public String getSub() {
      Object ref = sub_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          sub_ = s;
        }
        return s;
      }
    }
    private ByteString getSubBytes() {
      Object ref = sub_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        sub_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private int subCs_;
    public boolean hasSubCs() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public int getSubCs() {
      return subCs_;
    }

    /**
     * Field 9, same dual String or ByteString form as the other string fields.
     */
    private Object ctT_;
    public boolean hasCtT() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public String getCtT() {
      Object ref = ctT_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          ctT_ = s;
        }
        return s;
      }
    }
    private ByteString getCtTBytes() {
      Object ref = ctT_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        ctT_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 10, stored and converted the same way as luid_.
     */
    private Object mId_;
    public boolean hasMId() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    public String getMId() {
      Object ref = mId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          mId_ = s;
        }
        return s;
      }
    }
    private ByteString getMIdBytes() {
      Object ref = mId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        mId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 11, stored and converted the same way as luid_.
     */
    private Object mCls_;
    public boolean hasMCls() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    public String getMCls() {
      Object ref = mCls_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          mCls_ = s;
        }
        return s;
      }
    }
    private ByteString getMClsBytes() {
      Object ref = mCls_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        mCls_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private int mType_;
    public boolean hasMType() {
      return ((bitField0_ & 0x00000800) == 0x00000800);
    }
    public int getMType() {
      return mType_;
    }

    private int v_;
    public boolean hasV() {
      return ((bitField0_ & 0x00001000) == 0x00001000);
    }
    public int getV() {
      return v_;
    }

    /**
     * Field 14, int32, read and written as a plain varint.
     */
    private int mSize_;
    public boolean hasMSize() {
      return ((bitField0_ & 0x00002000) == 0x00002000);
    }
    public int getMSize() {
      return mSize_;
    }

    private int pri_;
    public boolean hasPri() {
      return ((bitField0_ & 0x00004000) == 0x00004000);
    }
    public int getPri() {
      return pri_;
    }

    /**
     * Field 16, the first field here whose tag needs two varint bytes, because 16 << 3 = 128
     * doesn't fit in seven bits.
     */
    private int rr_;
    public boolean hasRr() {
      return ((bitField0_ & 0x00008000) == 0x00008000);
    }
    public int getRr() {
      return rr_;
    }

    private int dRpt_;
    public boolean hasDRpt() {
      return ((bitField0_ & 0x00010000) == 0x00010000);
    }
    public int getDRpt() {
      return dRpt_;
    }

    private int locked_;
    public boolean hasLocked() {
      return ((bitField0_ & 0x00020000) == 0x00020000);
    }
    public int getLocked() {
      return locked_;
    }

    /**
     * Field 19, stored and converted the same way as luid_.
     */
    private Object trId_;
    public boolean hasTrId() {
      return ((bitField0_ & 0x00040000) == 0x00040000);
    }
    public String getTrId() {
      Object ref = trId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          trId_ = s;
        }
        return s;
      }
    }
    private ByteString getTrIdBytes() {
      Object ref = trId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        trId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private int st_;
    public boolean hasSt() {
      return ((bitField0_ & 0x00080000) == 0x00080000);
    }
    public int getSt() {
      return st_;
    }

    private int respSt_;
    public boolean hasRespSt() {
      return ((bitField0_ & 0x00100000) == 0x00100000);
    }
    public int getRespSt() {
      return respSt_;
    }

    /**
     * Field 22, stored and converted the same way as luid_.
     */
    private Object ctL_;
    public boolean hasCtL() {
      return ((bitField0_ & 0x00200000) == 0x00200000);
    }
    public String getCtL() {
      Object ref = ctL_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          ctL_ = s;
        }
        return s;
      }
    }
    private ByteString getCtLBytes() {
      Object ref = ctL_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        ctL_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 23, int64, and the last singular field; its presence bit 0x400000 is the highest one a
     * built Pdu uses.
     */
    private long exp_;
    public boolean hasExp() {
      return ((bitField0_ & 0x00400000) == 0x00400000);
    }
    public long getExp() {
      return exp_;
    }

    /**
     * Field 30, repeated string; kept decoded as String, so it is encoded again on each size
     * computation and each write.
     */
    private List<String> addrs_;
    public List<String> getAddrsList() {
      return addrs_;
    }
    public int getAddrsCount() {
      return addrs_.size();
    }
    public String getAddrs(int index) {
      return addrs_.get(index);
    }

    /**
     * Field 31, repeated int32, written one tag per element and not packed; nothing here keeps its
     * length equal to that of addrs_ or addrCharsets_.
     */
    private List<Integer> addrTypes_;
    public List<Integer> getAddrTypesList() {
      return addrTypes_;
    }
    public int getAddrTypesCount() {
      return addrTypes_.size();
    }
    public int getAddrTypes(int index) {
      // Auto-unboxes the stored Integer; elements come from add(int) or readInt32, so none is
      // null.
      return addrTypes_.get(index);
    }

    /**
     * Field 32, repeated int32, written one tag per element like addrTypes_.
     */
    private List<Integer> addrCharsets_;
    public List<Integer> getAddrCharsetsList() {
      return addrCharsets_;
    }
    public int getAddrCharsetsCount() {
      return addrCharsets_.size();
    }
    public int getAddrCharsets(int index) {
      return addrCharsets_.get(index);
    }

    /**
     * Field 33, nested PduPart messages in the order they were added or parsed.
     */
    private List<PduPart> pduParts_;
    public List<PduPart> getPduPartsList() {
      return pduParts_;
    }
    public int getPduPartsCount() {
      return pduParts_.size();
    }
    public PduPart getPduParts(int index) {
      return pduParts_.get(index);
    }

    /**
     * Sets every string to an empty String and every list to the shared empty list, so the default
     * instance's getters never return null.
     */
    private void initFields() {
      luid_ = "";
      date_ = 0L;
      dateSent_ = 0L;
      msgBox_ = 0;
      read_ = 0;
      seen_ = 0;
      sub_ = "";
      subCs_ = 0;
      ctT_ = "";
      mId_ = "";
      mCls_ = "";
      mType_ = 0;
      v_ = 0;
      mSize_ = 0;
      pri_ = 0;
      rr_ = 0;
      dRpt_ = 0;
      locked_ = 0;
      trId_ = "";
      st_ = 0;
      respSt_ = 0;
      ctL_ = "";
      exp_ = 0L;
      addrs_ = java.util.Collections.emptyList();
      addrTypes_ = java.util.Collections.emptyList();
      addrCharsets_ = java.util.Collections.emptyList();
      pduParts_ = java.util.Collections.emptyList();
    }
    /**
     * No field is required, so the first call stores 1 and every call returns true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes the present singular fields in field-number order, then the four repeated fields; a
     * Pdu with nothing set and empty lists writes zero bytes.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Primes this instance's size cache and, through computeMessageSize, those of every PduPart,
      // whose cached sizes writeMessage uses as length prefixes below.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Takes the ByteString form from getLuidBytes, which may swap luid_ from String to
        // ByteString as a side effect.
        output.writeBytes(1, getLuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt64(2, date_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt64(3, dateSent_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt32(4, msgBox_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt32(5, read_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt32(6, seen_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getSubBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeInt32(8, subCs_);
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(9, getCtTBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeBytes(10, getMIdBytes());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeBytes(11, getMClsBytes());
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        output.writeInt32(12, mType_);
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        output.writeInt32(13, v_);
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        output.writeInt32(14, mSize_);
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        output.writeInt32(15, pri_);
      }
      if (((bitField0_ & 0x00008000) == 0x00008000)) {
        output.writeInt32(16, rr_);
      }
      if (((bitField0_ & 0x00010000) == 0x00010000)) {
        output.writeInt32(17, dRpt_);
      }
      if (((bitField0_ & 0x00020000) == 0x00020000)) {
        output.writeInt32(18, locked_);
      }
      if (((bitField0_ & 0x00040000) == 0x00040000)) {
        output.writeBytes(19, getTrIdBytes());
      }
      if (((bitField0_ & 0x00080000) == 0x00080000)) {
        output.writeInt32(20, st_);
      }
      if (((bitField0_ & 0x00100000) == 0x00100000)) {
        output.writeInt32(21, respSt_);
      }
      if (((bitField0_ & 0x00200000) == 0x00200000)) {
        output.writeBytes(22, getCtLBytes());
      }
      if (((bitField0_ & 0x00400000) == 0x00400000)) {
        output.writeInt64(23, exp_);
      }
      // Each address is encoded from scratch here, the same work getSerializedSize already did,
      // because addrs_ keeps Strings and not bytes.
      for (int i = 0; i < addrs_.size(); i++) {
        output.writeBytes(30, ByteString.copyFromUtf8(addrs_.get(i)));
      }
      // One tag 248 plus a varint per element; a list of 3 types therefore writes 3 separate
      // fields.
      for (int i = 0; i < addrTypes_.size(); i++) {
        output.writeInt32(31, addrTypes_.get(i));
      }
      for (int i = 0; i < addrCharsets_.size(); i++) {
        output.writeInt32(32, addrCharsets_.get(i));
      }
      // Each part is written with its cached size as the length prefix.
      for (int i = 0; i < pduParts_.size(); i++) {
        output.writeMessage(33, pduParts_.get(i));
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Adds tag and value sizes of the present fields; for example msgBox = 1 costs 2 bytes (tag 32
     * + value), rr = 1 costs 3 bytes because its tag 128 takes two bytes, and luid "abc" costs 1 +
     * 1 + 3 = 5 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Calls getLuidBytes, so a String value is encoded here once and the cached ByteString is
        // reused by writeTo.
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getLuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(2, date_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(3, dateSent_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(4, msgBox_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(5, read_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(6, seen_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, getSubBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(8, subCs_);
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(9, getCtTBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(10, getMIdBytes());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(11, getMClsBytes());
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(12, mType_);
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(13, v_);
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(14, mSize_);
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(15, pri_);
      }
      if (((bitField0_ & 0x00008000) == 0x00008000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(16, rr_);
      }
      if (((bitField0_ & 0x00010000) == 0x00010000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(17, dRpt_);
      }
      if (((bitField0_ & 0x00020000) == 0x00020000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(18, locked_);
      }
      if (((bitField0_ & 0x00040000) == 0x00040000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(19, getTrIdBytes());
      }
      if (((bitField0_ & 0x00080000) == 0x00080000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(20, st_);
      }
      if (((bitField0_ & 0x00100000) == 0x00100000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(21, respSt_);
      }
      if (((bitField0_ & 0x00200000) == 0x00200000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(22, getCtLBytes());
      }
      if (((bitField0_ & 0x00400000) == 0x00400000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(23, exp_);
      }
      // Field 30's tag is 242, which takes two varint bytes, so address "12345" costs 2 + 1 + 5 =
      // 8 bytes.
      for (int i = 0; i < addrs_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(30, ByteString.copyFromUtf8(addrs_.get(i)));
      }
      // A negative type value costs 10 value bytes plus 2 tag bytes, because int32 is written as a
      // sign-extended 64-bit varint.
      for (int i = 0; i < addrTypes_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(31, addrTypes_.get(i));
      }
      for (int i = 0; i < addrCharsets_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(32, addrCharsets_.get(i));
      }
      // computeMessageSize asks each PduPart for its size, which caches it inside that part for
      // its own writeTo.
      for (int i = 0; i < pduParts_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(33, pduParts_.get(i));
      }
      // Safe to cache because the instance and its lists can't change after buildPartial.
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Java serialization goes through the superclass's writeReplace, not these private fields.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts the builder with the prototype's values; its lists are borrowed and copied only on
     * the first add.
     */
    public static Builder newBuilder(Pdu prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Mutable accumulator for a Pdu; it keeps its own bitField0_ with presence bits for the
     * singular fields plus four ownership bits for the lists, and buildPartial can be called more
     * than once.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<Pdu, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets each value to its default and clears its presence bit, then points each list back
       * at the shared empty list and clears its ownership bit so later adds allocate fresh lists.
       */
      public Builder clear() {
        super.clear();
        luid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        date_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000002);
        dateSent_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000004);
        msgBox_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        read_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        seen_ = 0;
        bitField0_ = (bitField0_ & ~0x00000020);
        sub_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        subCs_ = 0;
        bitField0_ = (bitField0_ & ~0x00000080);
        ctT_ = "";
        bitField0_ = (bitField0_ & ~0x00000100);
        mId_ = "";
        bitField0_ = (bitField0_ & ~0x00000200);
        mCls_ = "";
        bitField0_ = (bitField0_ & ~0x00000400);
        mType_ = 0;
        bitField0_ = (bitField0_ & ~0x00000800);
        v_ = 0;
        bitField0_ = (bitField0_ & ~0x00001000);
        mSize_ = 0;
        bitField0_ = (bitField0_ & ~0x00002000);
        pri_ = 0;
        bitField0_ = (bitField0_ & ~0x00004000);
        rr_ = 0;
        bitField0_ = (bitField0_ & ~0x00008000);
        dRpt_ = 0;
        bitField0_ = (bitField0_ & ~0x00010000);
        locked_ = 0;
        bitField0_ = (bitField0_ & ~0x00020000);
        trId_ = "";
        bitField0_ = (bitField0_ & ~0x00040000);
        st_ = 0;
        bitField0_ = (bitField0_ & ~0x00080000);
        respSt_ = 0;
        bitField0_ = (bitField0_ & ~0x00100000);
        ctL_ = "";
        bitField0_ = (bitField0_ & ~0x00200000);
        exp_ = 0L;
        bitField0_ = (bitField0_ & ~0x00400000);
        addrs_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00800000);
        addrTypes_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x01000000);
        addrCharsets_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x02000000);
        pduParts_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x04000000);
        return this;
      }

      /**
       * Builds this builder's state and merges it into a new builder; as a side effect this
       * builder's lists are frozen, so both copy on their next add.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Pdu getDefaultInstanceForType() {
        return Pdu.getDefaultInstance();
      }

      /**
       * Never throws here, since Pdu has no required fields.
       */
      public Pdu build() {
        Pdu result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies every value into the new instance, but only the presence bits of the 23 singular
       * fields; the list ownership bits stay inside the builder.
       */
      public Pdu buildPartial() {
        Pdu result = new Pdu(this);
        int from_bitField0_ = bitField0_;
        // Starts from 0 so that bits 0x800000 and up, which mean list ownership in the builder,
        // never reach the built instance.
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // The value is copied even when its bit is clear; the result then holds the default, since
        // clear and the initializers keep unset values at their defaults.
        result.luid_ = luid_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.date_ = date_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.dateSent_ = dateSent_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.msgBox_ = msgBox_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.read_ = read_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.seen_ = seen_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.sub_ = sub_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.subCs_ = subCs_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.ctT_ = ctT_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000200;
        }
        result.mId_ = mId_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000400;
        }
        result.mCls_ = mCls_;
        if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
          to_bitField0_ |= 0x00000800;
        }
        result.mType_ = mType_;
        if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
          to_bitField0_ |= 0x00001000;
        }
        result.v_ = v_;
        if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
          to_bitField0_ |= 0x00002000;
        }
        result.mSize_ = mSize_;
        if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
          to_bitField0_ |= 0x00004000;
        }
        result.pri_ = pri_;
        if (((from_bitField0_ & 0x00008000) == 0x00008000)) {
          to_bitField0_ |= 0x00008000;
        }
        result.rr_ = rr_;
        if (((from_bitField0_ & 0x00010000) == 0x00010000)) {
          to_bitField0_ |= 0x00010000;
        }
        result.dRpt_ = dRpt_;
        if (((from_bitField0_ & 0x00020000) == 0x00020000)) {
          to_bitField0_ |= 0x00020000;
        }
        result.locked_ = locked_;
        if (((from_bitField0_ & 0x00040000) == 0x00040000)) {
          to_bitField0_ |= 0x00040000;
        }
        result.trId_ = trId_;
        if (((from_bitField0_ & 0x00080000) == 0x00080000)) {
          to_bitField0_ |= 0x00080000;
        }
        result.st_ = st_;
        if (((from_bitField0_ & 0x00100000) == 0x00100000)) {
          to_bitField0_ |= 0x00100000;
        }
        result.respSt_ = respSt_;
        if (((from_bitField0_ & 0x00200000) == 0x00200000)) {
          to_bitField0_ |= 0x00200000;
        }
        result.ctL_ = ctL_;
        if (((from_bitField0_ & 0x00400000) == 0x00400000)) {
          to_bitField0_ |= 0x00400000;
        }
        result.exp_ = exp_;
        // When this builder owns addrs_, it wraps the list in an unmodifiable view, hands it over
        // and drops ownership, so a later addAddrs copies first and the built Pdu's list stays as
        // it was.
        if (((bitField0_ & 0x00800000) == 0x00800000)) {
          addrs_ = java.util.Collections.unmodifiableList(addrs_);
          bitField0_ = (bitField0_ & ~0x00800000);
        }
        result.addrs_ = addrs_;
        if (((bitField0_ & 0x01000000) == 0x01000000)) {
          addrTypes_ = java.util.Collections.unmodifiableList(addrTypes_);
          bitField0_ = (bitField0_ & ~0x01000000);
        }
        result.addrTypes_ = addrTypes_;
        if (((bitField0_ & 0x02000000) == 0x02000000)) {
          addrCharsets_ = java.util.Collections.unmodifiableList(addrCharsets_);
          bitField0_ = (bitField0_ & ~0x02000000);
        }
        result.addrCharsets_ = addrCharsets_;
        // Same freeze-and-release step for the part list, after which the result and the builder
        // may share the same frozen list.
        if (((bitField0_ & 0x04000000) == 0x04000000)) {
          pduParts_ = java.util.Collections.unmodifiableList(pduParts_);
          bitField0_ = (bitField0_ & ~0x04000000);
        }
        result.pduParts_ = pduParts_;
        // Sets the result's presence bits last, once all values are in place.
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Fields present in other overwrite this builder's values; fields absent in other are left
       * alone, and the four lists get other's elements appended after the current ones.
       */
      public Builder mergeFrom(Pdu other) {
        // Identity shortcut; an equal but distinct empty Pdu still runs through every check below
        // with the same effect.
        if (other == Pdu.getDefaultInstance()) return this;
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasDate()) {
          setDate(other.getDate());
        }
        if (other.hasDateSent()) {
          setDateSent(other.getDateSent());
        }
        if (other.hasMsgBox()) {
          setMsgBox(other.getMsgBox());
        }
        if (other.hasRead()) {
          setRead(other.getRead());
        }
        if (other.hasSeen()) {
          setSeen(other.getSeen());
        }
        if (other.hasSub()) {
          setSub(other.getSub());
        }
        if (other.hasSubCs()) {
          setSubCs(other.getSubCs());
        }
        if (other.hasCtT()) {
          setCtT(other.getCtT());
        }
        if (other.hasMId()) {
          setMId(other.getMId());
        }
        if (other.hasMCls()) {
          setMCls(other.getMCls());
        }
        if (other.hasMType()) {
          setMType(other.getMType());
        }
        if (other.hasV()) {
          setV(other.getV());
        }
        if (other.hasMSize()) {
          setMSize(other.getMSize());
        }
        if (other.hasPri()) {
          setPri(other.getPri());
        }
        if (other.hasRr()) {
          setRr(other.getRr());
        }
        if (other.hasDRpt()) {
          setDRpt(other.getDRpt());
        }
        if (other.hasLocked()) {
          setLocked(other.getLocked());
        }
        if (other.hasTrId()) {
          setTrId(other.getTrId());
        }
        if (other.hasSt()) {
          setSt(other.getSt());
        }
        if (other.hasRespSt()) {
          setRespSt(other.getRespSt());
        }
        if (other.hasCtL()) {
          setCtL(other.getCtL());
        }
        if (other.hasExp()) {
          setExp(other.getExp());
        }
        // An empty other list changes nothing; otherwise the list is borrowed when this builder's
        // list is empty, or appended after copy-on-write when it isn't.
        if (!other.addrs_.isEmpty()) {
          if (addrs_.isEmpty()) {
            // Borrowing is allowed because other's lists are unmodifiable or the shared empty
            // list; clearing the ownership bit makes the next add copy first.
            addrs_ = other.addrs_;
            bitField0_ = (bitField0_ & ~0x00800000);
          } else {
            ensureAddrsIsMutable();
            addrs_.addAll(other.addrs_);
          }

        }
        if (!other.addrTypes_.isEmpty()) {
          if (addrTypes_.isEmpty()) {
            addrTypes_ = other.addrTypes_;
            bitField0_ = (bitField0_ & ~0x01000000);
          } else {
            ensureAddrTypesIsMutable();
            addrTypes_.addAll(other.addrTypes_);
          }

        }
        if (!other.addrCharsets_.isEmpty()) {
          if (addrCharsets_.isEmpty()) {
            addrCharsets_ = other.addrCharsets_;
            bitField0_ = (bitField0_ & ~0x02000000);
          } else {
            ensureAddrCharsetsIsMutable();
            addrCharsets_.addAll(other.addrCharsets_);
          }

        }
        if (!other.pduParts_.isEmpty()) {
          if (pduParts_.isEmpty()) {
            pduParts_ = other.pduParts_;
            bitField0_ = (bitField0_ & ~0x04000000);
          } else {
            ensurePduPartsIsMutable();
            pduParts_.addAll(other.pduParts_);
          }

        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tags until end of input; a singular field seen twice keeps the last value, and
       * repeated fields append in order.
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
                  // Unknown tags are skipped through the superclass; a false return, as for an
                  // end-group tag, ends this message's parse.
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 10: {
                  // Tag 10 is field 1, length-delimited; the presence bit is set before the read,
                  // so if readBytes throws, the bit may already be set.
                  bitField0_ |= 0x00000001;
                  // Keeps the raw bytes; decoding to a String waits until a getter asks for it.
                  luid_ = input.readBytes();
                  break;
                }
                case 16: {
                  // Tag 16 is field 2 with wire type 0 (varint).
                  bitField0_ |= 0x00000002;
                  date_ = input.readInt64();
                  break;
                }
                case 24: {
                  bitField0_ |= 0x00000004;
                  dateSent_ = input.readInt64();
                  break;
                }
                case 32: {
                  bitField0_ |= 0x00000008;
                  msgBox_ = input.readInt32();
                  break;
                }
                case 40: {
                  bitField0_ |= 0x00000010;
                  read_ = input.readInt32();
                  break;
                }
                case 48: {
                  bitField0_ |= 0x00000020;
                  seen_ = input.readInt32();
                  break;
                }
                case 58: {
                  bitField0_ |= 0x00000040;
                  sub_ = input.readBytes();
                  break;
                }
                case 64: {
                  bitField0_ |= 0x00000080;
                  subCs_ = input.readInt32();
                  break;
                }
                case 74: {
                  bitField0_ |= 0x00000100;
                  ctT_ = input.readBytes();
                  break;
                }
                case 82: {
                  bitField0_ |= 0x00000200;
                  mId_ = input.readBytes();
                  break;
                }
                case 90: {
                  bitField0_ |= 0x00000400;
                  mCls_ = input.readBytes();
                  break;
                }
                case 96: {
                  bitField0_ |= 0x00000800;
                  mType_ = input.readInt32();
                  break;
                }
                case 104: {
                  bitField0_ |= 0x00001000;
                  v_ = input.readInt32();
                  break;
                }
                case 112: {
                  bitField0_ |= 0x00002000;
                  mSize_ = input.readInt32();
                  break;
                }
                case 120: {
                  bitField0_ |= 0x00004000;
                  pri_ = input.readInt32();
                  break;
                }
                // Tag 128 is field 16, varint; from here on every tag takes two bytes on the wire.
                case 128: {
                  bitField0_ |= 0x00008000;
                  rr_ = input.readInt32();
                  break;
                }
                case 136: {
                  bitField0_ |= 0x00010000;
                  dRpt_ = input.readInt32();
                  break;
                }
                case 144: {
                  bitField0_ |= 0x00020000;
                  locked_ = input.readInt32();
                  break;
                }
                case 154: {
                  bitField0_ |= 0x00040000;
                  trId_ = input.readBytes();
                  break;
                }
                case 160: {
                  bitField0_ |= 0x00080000;
                  st_ = input.readInt32();
                  break;
                }
                case 168: {
                  bitField0_ |= 0x00100000;
                  respSt_ = input.readInt32();
                  break;
                }
                case 178: {
                  bitField0_ |= 0x00200000;
                  ctL_ = input.readBytes();
                  break;
                }
                case 184: {
                  bitField0_ |= 0x00400000;
                  exp_ = input.readInt64();
                  break;
                }
                // Tag 242 is field 30, length-delimited; unlike the singular strings, each address
                // is decoded to a String right away.
                case 242: {
                  ensureAddrsIsMutable();
                  addrs_.add(input.readBytes().toStringUtf8());
                  break;
                }
                // Tag 248 is field 31 as a plain varint; only the unpacked form is matched, and a
                // packed run would arrive as tag 250 and go to the default branch.
                case 248: {
                  ensureAddrTypesIsMutable();
                  addrTypes_.add(input.readInt32());
                  break;
                }
                // Tag 256 is field 32, varint, appended after making sure the list is owned.
                case 256: {
                  ensureAddrCharsetsIsMutable();
                  addrCharsets_.add(input.readInt32());
                  break;
                }
                // Tag 266 is field 33, length-delimited: each occurrence is parsed into a fresh
                // PduPart and appended.
                case 266: {
                  PduPart.Builder subBuilder = PduPart.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addPduParts(subBuilder.buildPartial());
                  break;
                }
              }
            }
      }

      /**
       * Bits 0x1 to 0x400000 mark which singular fields were set, and bits 0x800000, 0x1000000,
       * 0x2000000 and 0x4000000 mean this builder owns addrs_, addrTypes_, addrCharsets_ and
       * pduParts_.
       */
      private int bitField0_;

      private Object luid_ = "";
      public boolean hasLuid() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Unlike the message getter, this decodes and stores the String without checking UTF-8
       * validity, so the builder then holds the decoded text in place of the raw bytes.
       */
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
      /**
       * Any non-null value, including one equal to the default, sets the presence bit, so it is
       * written out.
       */
      public Builder setLuid(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        luid_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private long date_ = 0L;
      public boolean hasDate() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public long getDate() {
        return date_;
      }
      /**
       * Sets the value and its presence bit; primitives need no null check.
       */
      public Builder setDate(long value) {
        date_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private long dateSent_ = 0L;
      public boolean hasDateSent() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public long getDateSent() {
        return dateSent_;
      }
      public Builder setDateSent(long value) {
        dateSent_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private int msgBox_ = 0;
      public boolean hasMsgBox() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getMsgBox() {
        return msgBox_;
      }
      public Builder setMsgBox(int value) {
        msgBox_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private int read_ = 0;
      public boolean hasRead() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public int getRead() {
        return read_;
      }
      public Builder setRead(int value) {
        read_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }

      private int seen_ = 0;
      public boolean hasSeen() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public int getSeen() {
        return seen_;
      }
      public Builder setSeen(int value) {
        seen_ = value;

        bitField0_ |= 0x00000020;
        return this;
      }

      private Object sub_ = "";
      public boolean hasSub() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public String getSub() {
        Object ref = sub_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          sub_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setSub(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        sub_ = value;

        bitField0_ |= 0x00000040;
        return this;
      }

      private int subCs_ = 0;
      public boolean hasSubCs() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public int getSubCs() {
        return subCs_;
      }
      public Builder setSubCs(int value) {
        subCs_ = value;

        bitField0_ |= 0x00000080;
        return this;
      }

      private Object ctT_ = "";
      public boolean hasCtT() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      public String getCtT() {
        Object ref = ctT_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          ctT_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setCtT(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ctT_ = value;

        bitField0_ |= 0x00000100;
        return this;
      }

      private Object mId_ = "";
      public boolean hasMId() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public String getMId() {
        Object ref = mId_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          mId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setMId(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        mId_ = value;

        bitField0_ |= 0x00000200;
        return this;
      }

      private Object mCls_ = "";
      public boolean hasMCls() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      public String getMCls() {
        Object ref = mCls_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          mCls_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setMCls(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        mCls_ = value;

        bitField0_ |= 0x00000400;
        return this;
      }

      private int mType_ = 0;
      public boolean hasMType() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
      }
      public int getMType() {
        return mType_;
      }
      public Builder setMType(int value) {
        mType_ = value;

        bitField0_ |= 0x00000800;
        return this;
      }

      private int v_ = 0;
      public boolean hasV() {
        return ((bitField0_ & 0x00001000) == 0x00001000);
      }
      public int getV() {
        return v_;
      }
      public Builder setV(int value) {
        v_ = value;

        bitField0_ |= 0x00001000;
        return this;
      }

      private int mSize_ = 0;
      public boolean hasMSize() {
        return ((bitField0_ & 0x00002000) == 0x00002000);
      }
      public int getMSize() {
        return mSize_;
      }
      public Builder setMSize(int value) {
        mSize_ = value;

        bitField0_ |= 0x00002000;
        return this;
      }

      private int pri_ = 0;
      public boolean hasPri() {
        return ((bitField0_ & 0x00004000) == 0x00004000);
      }
      public int getPri() {
        return pri_;
      }
      public Builder setPri(int value) {
        pri_ = value;

        bitField0_ |= 0x00004000;
        return this;
      }

      private int rr_ = 0;
      public boolean hasRr() {
        return ((bitField0_ & 0x00008000) == 0x00008000);
      }
      public int getRr() {
        return rr_;
      }
      public Builder setRr(int value) {
        rr_ = value;

        bitField0_ |= 0x00008000;
        return this;
      }

      private int dRpt_ = 0;
      public boolean hasDRpt() {
        return ((bitField0_ & 0x00010000) == 0x00010000);
      }
      public int getDRpt() {
        return dRpt_;
      }
      public Builder setDRpt(int value) {
        dRpt_ = value;

        bitField0_ |= 0x00010000;
        return this;
      }

      private int locked_ = 0;
      public boolean hasLocked() {
        return ((bitField0_ & 0x00020000) == 0x00020000);
      }
      public int getLocked() {
        return locked_;
      }
      public Builder setLocked(int value) {
        locked_ = value;

        bitField0_ |= 0x00020000;
        return this;
      }

      private Object trId_ = "";
      public boolean hasTrId() {
        return ((bitField0_ & 0x00040000) == 0x00040000);
      }
      public String getTrId() {
        Object ref = trId_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          trId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setTrId(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        trId_ = value;

        bitField0_ |= 0x00040000;
        return this;
      }

      private int st_ = 0;
      public boolean hasSt() {
        return ((bitField0_ & 0x00080000) == 0x00080000);
      }
      public int getSt() {
        return st_;
      }
      public Builder setSt(int value) {
        st_ = value;

        bitField0_ |= 0x00080000;
        return this;
      }

      private int respSt_ = 0;
      public boolean hasRespSt() {
        return ((bitField0_ & 0x00100000) == 0x00100000);
      }
      public int getRespSt() {
        return respSt_;
      }
      public Builder setRespSt(int value) {
        respSt_ = value;

        bitField0_ |= 0x00100000;
        return this;
      }

      private Object ctL_ = "";
      public boolean hasCtL() {
        return ((bitField0_ & 0x00200000) == 0x00200000);
      }
      public String getCtL() {
        Object ref = ctL_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          ctL_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setCtL(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ctL_ = value;

        bitField0_ |= 0x00200000;
        return this;
      }

      private long exp_ = 0L;
      public boolean hasExp() {
        return ((bitField0_ & 0x00400000) == 0x00400000);
      }
      public long getExp() {
        return exp_;
      }
      public Builder setExp(long value) {
        exp_ = value;

        bitField0_ |= 0x00400000;
        return this;
      }

      /**
       * Starts as the shared immutable empty list and is replaced by an owned ArrayList on the
       * first add.
       */
      private List<String> addrs_ = java.util.Collections.emptyList();
      /**
       * Copies the current list into a new ArrayList only when the ownership bit is clear, so a
       * borrowed or frozen list is never written to.
       */
      private void ensureAddrsIsMutable() {
        if (!((bitField0_ & 0x00800000) == 0x00800000)) {
          addrs_ = new ArrayList<String>(addrs_);
          bitField0_ |= 0x00800000;
         }
      }
      /**
       * Returns a read-only view; it stops tracking the builder after a copy-on-write swap
       * replaces the underlying list.
       */
      public List<String> getAddrsList() {
        return java.util.Collections.unmodifiableList(addrs_);
      }
      public int getAddrsCount() {
        return addrs_.size();
      }
      public String getAddrs(int index) {
        return addrs_.get(index);
      }
      /**
       * Rejects null because serialization would later fail on it inside copyFromUtf8.
       */
      public Builder addAddrs(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureAddrsIsMutable();
        addrs_.add(value);

        return this;
      }

      private List<Integer> addrTypes_ = java.util.Collections.emptyList();
      private void ensureAddrTypesIsMutable() {
        if (!((bitField0_ & 0x01000000) == 0x01000000)) {
          addrTypes_ = new ArrayList<Integer>(addrTypes_);
          bitField0_ |= 0x01000000;
         }
      }
      public List<Integer> getAddrTypesList() {
        return java.util.Collections.unmodifiableList(addrTypes_);
      }
      public int getAddrTypesCount() {
        return addrTypes_.size();
      }
      public int getAddrTypes(int index) {
        return addrTypes_.get(index);
      }
      /**
       * Appends one boxed value; nothing checks it against the length of addrs_.
       */
      public Builder addAddrTypes(int value) {
        ensureAddrTypesIsMutable();
        addrTypes_.add(value);

        return this;
      }

      private List<Integer> addrCharsets_ = java.util.Collections.emptyList();
      private void ensureAddrCharsetsIsMutable() {
        if (!((bitField0_ & 0x02000000) == 0x02000000)) {
          addrCharsets_ = new ArrayList<Integer>(addrCharsets_);
          bitField0_ |= 0x02000000;
         }
      }
      public List<Integer> getAddrCharsetsList() {
        return java.util.Collections.unmodifiableList(addrCharsets_);
      }
      public int getAddrCharsetsCount() {
        return addrCharsets_.size();
      }
      public int getAddrCharsets(int index) {
        return addrCharsets_.get(index);
      }
      public Builder addAddrCharsets(int value) {
        ensureAddrCharsetsIsMutable();
        addrCharsets_.add(value);

        return this;
      }

      private List<PduPart> pduParts_ = java.util.Collections.emptyList();
      private void ensurePduPartsIsMutable() {
        if (!((bitField0_ & 0x04000000) == 0x04000000)) {
          pduParts_ = new ArrayList<PduPart>(pduParts_);
          bitField0_ |= 0x04000000;
         }
      }
      public List<PduPart> getPduPartsList() {
        return java.util.Collections.unmodifiableList(pduParts_);
      }
      public int getPduPartsCount() {
        return pduParts_.size();
      }
      public PduPart getPduParts(int index) {
        return pduParts_.get(index);
      }
      /**
       * Null check first, then copy-on-write, then append at the end of the list.
       */
      public Builder addPduParts(PduPart value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensurePduPartsIsMutable();
        pduParts_.add(value);

        return this;
      }
      /**
       * Builds the given part builder, which can't fail since PduPart has no required fields, and
       * appends the result.
       */
      public Builder addPduParts(
          PduPart.Builder builderForValue) {
        ensurePduPartsIsMutable();
        pduParts_.add(builderForValue.build());

        return this;
      }

    }

    static {
      // Default Pdu with all values at defaults, every presence bit clear and every list the
      // shared empty list.
      defaultInstance = new Pdu(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One part of a message. Its data is the file attachName in the attachment folder.
   */
  public static final class PduPart extends GeneratedMessageLite {
    /**
     * Cached isInitialized answer: -1 until first asked, then 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Fields are filled by Builder.buildPartial right after this constructor runs.
     */
    private PduPart(Builder builder) {
      super(builder);
    }
    /**
     * Only the default instance is made this way, and initFields must run before its getters are
     * used.
     */
    private PduPart(boolean noInit) {}

    private static final PduPart defaultInstance;
    public static PduPart getDefaultInstance() {
      return defaultInstance;
    }

    public PduPart getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Presence bits for the ten fields: field n uses bit n-1, from seq at 0x1 to attachName at
     * 0x200.
     */
    private int bitField0_;
    /**
     * Field 1, int32; 0 when unset, so hasSeq tells absence from zero.
     */
    private int seq_;
    public boolean hasSeq() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getSeq() {
      return seq_;
    }

    /**
     * Field 2; either a String or raw ByteString, converted lazily by getCt and getCtBytes.
     */
    private Object ct_;
    public boolean hasCt() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Decodes on first access and keeps the String only when the bytes are valid UTF-8, so invalid
     * bytes are written back unchanged.
     */
    public String getCt() {
      Object ref = ct_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          ct_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a String once and keeps the bytes for both size computation and writing.
     */
    private ByteString getCtBytes() {
      Object ref = ct_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        ct_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private Object name_;
    public boolean hasName() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getName() {
      Object ref = name_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          name_ = s;
        }
        return s;
      }
    }
    private ByteString getNameBytes() {
      Object ref = name_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        name_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 4, int32, plain varint.
     */
    private int chset_;
    public boolean hasChset() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getChset() {
      return chset_;
    }

    private Object cd_;
    public boolean hasCd() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public String getCd() {
      Object ref = cd_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          cd_ = s;
        }
        return s;
      }
    }
    private ByteString getCdBytes() {
      Object ref = cd_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        cd_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private Object fn_;
    public boolean hasFn() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public String getFn() {
      Object ref = fn_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          fn_ = s;
        }
        return s;
      }
    }
    private ByteString getFnBytes() {
      Object ref = fn_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        fn_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private Object cid_;
    public boolean hasCid() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public String getCid() {
      Object ref = cid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          cid_ = s;
        }
        return s;
      }
    }
    private ByteString getCidBytes() {
      Object ref = cid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        cid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private Object cl_;
    public boolean hasCl() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getCl() {
      Object ref = cl_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          cl_ = s;
        }
        return s;
      }
    }
    private ByteString getClBytes() {
      Object ref = cl_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        cl_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 9; it may hold long text, and the encoded form is cached after the first size
     * computation or write.
     */
    private Object text_;
    public boolean hasText() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public String getText() {
      Object ref = text_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          text_ = s;
        }
        return s;
      }
    }
    private ByteString getTextBytes() {
      Object ref = text_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        text_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Field 10; only a name string here, and nothing in this class opens, reads or checks the file
     * it names.
     */
    private Object attachName_;
    public boolean hasAttachName() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    public String getAttachName() {
      Object ref = attachName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          attachName_ = s;
        }
        return s;
      }
    }
    private ByteString getAttachNameBytes() {
      Object ref = attachName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        attachName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Sets every string to an empty String so the default instance's getters never return null.
     */
    private void initFields() {
      seq_ = 0;
      ct_ = "";
      name_ = "";
      chset_ = 0;
      cd_ = "";
      fn_ = "";
      cid_ = "";
      cl_ = "";
      text_ = "";
      attachName_ = "";
    }
    /**
     * No required fields, so the first call stores 1 and every call returns true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes the present fields in field-number order; a part with no bits set writes nothing.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fills the size cache and converts the string fields to ByteString form, which the write
      // calls below reuse.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, seq_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getCtBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getNameBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt32(4, chset_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getCdBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeBytes(6, getFnBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getCidBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getClBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(9, getTextBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeBytes(10, getAttachNameBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Adds tag plus value sizes of the present fields; for example seq = 2 costs 2 bytes and
     * attachName "a.jpg" costs 1 + 1 + 5 = 7 bytes, so a part with only those two fields has size
     * 9.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(1, seq_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getCtBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getNameBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(4, chset_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getCdBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(6, getFnBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, getCidBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getClBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(9, getTextBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(10, getAttachNameBytes());
      }
      // Caching holds because a built PduPart never changes; the enclosing Pdu relies on this
      // cached value when it writes this part's length prefix.
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Java serialization goes through the superclass's writeReplace, not these private fields.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * The new builder takes every present field from the prototype through the setters.
     */
    public static Builder newBuilder(PduPart prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<PduPart, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets each field to its default and clears its presence bit; there are no lists, so
       * nothing else needs releasing.
       */
      public Builder clear() {
        super.clear();
        seq_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        ct_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        name_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        chset_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        cd_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        fn_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        cid_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        cl_ = "";
        bitField0_ = (bitField0_ & ~0x00000080);
        text_ = "";
        bitField0_ = (bitField0_ & ~0x00000100);
        attachName_ = "";
        bitField0_ = (bitField0_ & ~0x00000200);
        return this;
      }

      /**
       * With no lists, cloning copies values only, and the two builders share nothing that either
       * can change.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public PduPart getDefaultInstanceForType() {
        return PduPart.getDefaultInstance();
      }

      /**
       * Never throws, since isInitialized returns true.
       */
      public PduPart build() {
        PduPart result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies values and presence bits into a new instance; the builder stays usable, and later
       * setters can't reach the result because Strings, ByteStrings and ints are immutable.
       */
      public PduPart buildPartial() {
        PduPart result = new PduPart(this);
        int from_bitField0_ = bitField0_;
        // Starts from 0 and gains exactly the bits set in the builder, which here all mean
        // presence.
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.seq_ = seq_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.ct_ = ct_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.name_ = name_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.chset_ = chset_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.cd_ = cd_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.fn_ = fn_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.cid_ = cid_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.cl_ = cl_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.text_ = text_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000200;
        }
        result.attachName_ = attachName_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Copies only the fields that other has; absent fields keep this builder's current values.
       */
      public Builder mergeFrom(PduPart other) {
        if (other == PduPart.getDefaultInstance()) return this;
        if (other.hasSeq()) {
          setSeq(other.getSeq());
        }
        if (other.hasCt()) {
          setCt(other.getCt());
        }
        if (other.hasName()) {
          setName(other.getName());
        }
        if (other.hasChset()) {
          setChset(other.getChset());
        }
        if (other.hasCd()) {
          setCd(other.getCd());
        }
        if (other.hasFn()) {
          setFn(other.getFn());
        }
        if (other.hasCid()) {
          setCid(other.getCid());
        }
        if (other.hasCl()) {
          setCl(other.getCl());
        }
        if (other.hasText()) {
          setText(other.getText());
        }
        if (other.hasAttachName()) {
          setAttachName(other.getAttachName());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tags until end of input or a group end; a field that appears twice keeps its last
       * value.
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
                  // Unknown tags are skipped by the superclass; a false return ends parsing of
                  // this part.
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                // Tag 8 is field 1 with wire type 0 (varint).
                case 8: {
                  bitField0_ |= 0x00000001;
                  seq_ = input.readInt32();
                  break;
                }
                // Tag 18 is field 2, length-delimited; the raw bytes are kept and decoded later by
                // a getter.
                case 18: {
                  bitField0_ |= 0x00000002;
                  ct_ = input.readBytes();
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  name_ = input.readBytes();
                  break;
                }
                // Tag 32 is field 4, varint.
                case 32: {
                  bitField0_ |= 0x00000008;
                  chset_ = input.readInt32();
                  break;
                }
                case 42: {
                  bitField0_ |= 0x00000010;
                  cd_ = input.readBytes();
                  break;
                }
                case 50: {
                  bitField0_ |= 0x00000020;
                  fn_ = input.readBytes();
                  break;
                }
                case 58: {
                  bitField0_ |= 0x00000040;
                  cid_ = input.readBytes();
                  break;
                }
                case 66: {
                  bitField0_ |= 0x00000080;
                  cl_ = input.readBytes();
                  break;
                }
                case 74: {
                  bitField0_ |= 0x00000100;
                  text_ = input.readBytes();
                  break;
                }
                // Tag 82 is field 10, length-delimited, the last field this parser knows.
                case 82: {
                  bitField0_ |= 0x00000200;
                  attachName_ = input.readBytes();
                  break;
                }
              }
            }
      }

      /**
       * Only presence bits, 0x1 to 0x200, because PduPart has no lists that need ownership
       * tracking.
       */
      private int bitField0_;

      private int seq_ = 0;
      public boolean hasSeq() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public int getSeq() {
        return seq_;
      }
      public Builder setSeq(int value) {
        seq_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private Object ct_ = "";
      public boolean hasCt() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Decodes and stores the String without a UTF-8 validity check, so the builder keeps the
       * decoded text from then on.
       */
      public String getCt() {
        Object ref = ct_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          ct_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Any non-null value sets the presence bit, so it is written even when it equals the
       * default.
       */
      public Builder setCt(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ct_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object name_ = "";
      public boolean hasName() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public String getName() {
        Object ref = name_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          name_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        name_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

      private int chset_ = 0;
      public boolean hasChset() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getChset() {
        return chset_;
      }
      public Builder setChset(int value) {
        chset_ = value;

        bitField0_ |= 0x00000008;
        return this;
      }

      private Object cd_ = "";
      public boolean hasCd() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public String getCd() {
        Object ref = cd_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          cd_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setCd(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        cd_ = value;

        bitField0_ |= 0x00000010;
        return this;
      }

      private Object fn_ = "";
      public boolean hasFn() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public String getFn() {
        Object ref = fn_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          fn_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setFn(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        fn_ = value;

        bitField0_ |= 0x00000020;
        return this;
      }

      private Object cid_ = "";
      public boolean hasCid() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public String getCid() {
        Object ref = cid_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          cid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setCid(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        cid_ = value;

        bitField0_ |= 0x00000040;
        return this;
      }

      private Object cl_ = "";
      public boolean hasCl() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public String getCl() {
        Object ref = cl_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          cl_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setCl(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        cl_ = value;

        bitField0_ |= 0x00000080;
        return this;
      }

      private Object text_ = "";
      public boolean hasText() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      public String getText() {
        Object ref = text_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          text_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setText(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        text_ = value;

        bitField0_ |= 0x00000100;
        return this;
      }

      private Object attachName_ = "";
      public boolean hasAttachName() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public String getAttachName() {
        Object ref = attachName_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          attachName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Same null rule as the other string setters; the name is stored as given, without any check
       * on the file it refers to.
       */
      public Builder setAttachName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        attachName_ = value;

        bitField0_ |= 0x00000200;
        return this;
      }

    }

    static {
      // Default PduPart with all fields at defaults and every presence bit clear.
      defaultInstance = new PduPart(true);
      defaultInstance.initFields();
    }
  }

}
