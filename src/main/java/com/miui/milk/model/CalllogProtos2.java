/*
 * Protocol-buffer lite message classes for a call-log backup: Calllog holds a repeated list of
 * Call entries as field 1, and Call carries text ids, a number, a date, a duration, a type and a
 * new flag, plus sync action and conflict enums from CommonProtos. A message cannot change once
 * built; its nested Builder accumulates values, tracks which fields were set in a bit mask, and
 * buildPartial() hands those values to a new message. Parsing goes through
 * Builder.mergeFrom(CodedInputStream, ...), and serialization through writeTo, which first calls
 * getSerializedSize so the size is cached. A shared default instance, set up in each static block,
 * stands for the empty message.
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
 * Holder only; the private constructor prevents instantiation.
 */
public final class CalllogProtos2 {
  private CalllogProtos2() {
  }

  public static final class Calllog extends GeneratedMessageLite {
    /**
     * Tri-state cache: -1 means not yet checked, 1 means initialized. With no required fields the
     * check here always yields true.
     */
    private byte memoizedIsInitialized = -1;
    private Calllog(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance, which gets its empty list from initFields() in the
     * static block rather than from a Builder.
     */
    private Calllog(boolean noInit) {}

    private static final Calllog defaultInstance;
    public static Calllog getDefaultInstance() {
      return defaultInstance;
    }

    public Calllog getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * -1 means the encoded size has not been computed yet; the message cannot change, so the first
     * computed value stays valid.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Either the default empty list or the list a Builder handed over in buildPartial().
     */
    private List<Call> call_;
    public List<Call> getCallList() {
      return call_;
    }

    private void initFields() {
      call_ = java.util.Collections.emptyList();
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Called for its side effect of caching sizes; each writeMessage prefixes a Call with that
      // Call's length.
      getSerializedSize();
      for (int i = 0; i < call_.size(); i++) {
        output.writeMessage(1, call_.get(i));
      }
    }

    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      // Each entry costs its tag, its length prefix and its body; computeMessageSize covers all
      // three for field number 1.
      for (int i = 0; i < call_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, call_.get(i));
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Calllog prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Mutable accumulator for Calllog. Bit 0x1 of bitField0_ means call_ is a list this builder
     * owns and may change; when clear, call_ may be shared with a built message and must be copied
     * before any change.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<Calllog, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      public Builder clear() {
        super.clear();
        // The reference is replaced rather than the list cleared, since the list may be shared.
        call_ = java.util.Collections.emptyList();
        bitField0_ = 0;
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder clone() {
        // Builds a snapshot and merges it into a fresh builder; because buildPartial() freezes the
        // list and clears the ownership bit, either builder copies it before its next add.
        return create().mergeFrom(buildPartial());
      }

      public Calllog getDefaultInstanceForType() {
        return Calllog.getDefaultInstance();
      }

      public Calllog build() {
        Calllog result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Wraps the owned list as unmodifiable and clears the ownership bit, so the built message
       * and this builder share one read-only view and a later addCall() copies it first. Calling
       * buildPartial() twice therefore yields two messages over the same entries.
       */
      public Calllog buildPartial() {
        Calllog result = new Calllog(this);
        int from_bitField0_ = bitField0_;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          call_ = java.util.Collections.unmodifiableList(call_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.call_ = call_;
        return result;
      }

      public Builder mergeFrom(Calllog other) {
        // Merging the default instance does nothing; it is compared by identity.
        if (other == Calllog.getDefaultInstance()) return this;
        if (!other.call_.isEmpty()) {
          // An empty builder adopts the other message's list without copying, and the ownership
          // bit is cleared so the next addCall() copies it. Otherwise the entries are appended to
          // an owned copy.
          if (call_.isEmpty()) {
            call_ = other.call_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureCallIsMutable();
            call_.addAll(other.call_);
          }

        }
        return this;
      }

      /**
       * Reads tags until the input ends. A tag is the field number shifted left three bits plus
       * the wire type, so 10 is field 1 with wire type 2, a length-delimited nested Call. Tag 0
       * means end of input; any other tag is skipped by parseUnknownField, which returns false on
       * an end-group tag and ends the loop.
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
                  Call.Builder subBuilder = Call.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  // buildPartial() accepts the nested Call without the initialization check that
                  // build() makes.
                  addCall(subBuilder.buildPartial());
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private List<Call> call_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write: the first change after sharing copies the entries into a fresh ArrayList
       * and marks it owned; later calls do nothing.
       */
      private void ensureCallIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          call_ = new ArrayList<Call>(call_);
          bitField0_ |= 0x00000001;
         }
      }
      /**
       * A read-only view, so callers cannot change the list behind the ownership bit.
       */
      public List<Call> getCallList() {
        return java.util.Collections.unmodifiableList(call_);
      }

      public Builder addCall(Call value) {
        // Null entries are refused, since writeTo and getSerializedSize dereference each entry.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCallIsMutable();
        call_.add(value);

        return this;
      }
    }

    static {
      // The default instance is built with the noInit constructor and given an empty list here,
      // before any getDefaultInstance() caller can see it.
      defaultInstance = new Calllog(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One call-log record. Each optional field has a presence bit in bitField0_, and only fields
   * whose bit is set are sized, written or merged; unset fields still return their defaults from
   * the getters.
   */
  public static final class Call extends GeneratedMessageLite {
    private byte memoizedIsInitialized = -1;
    private Call(Builder builder) {
      super(builder);
    }
    private Call(boolean noInit) {}

    private static final Call defaultInstance;
    public static Call getDefaultInstance() {
      return defaultInstance;
    }

    public Call getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Presence bits: 0x1 guid, 0x2 luid, 0x4 number, 0x8 date, 0x10 duration, 0x20 type, 0x40 new,
     * 0x80 actionType, 0x100 conflictType.
     */
    private int bitField0_;
    /**
     * Holds either a String or the raw ByteString read off the wire; the getters convert between
     * the two and cache the result.
     */
    private Object guid_;
    public boolean hasGuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * A parsed value stays a ByteString until first read. The decoded String replaces it only when
     * the bytes are valid UTF-8, so invalid bytes are kept intact for writing back and are decoded
     * again on each call.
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
     * Encoding direction: a String is converted once to UTF-8 bytes and cached, so repeated
     * getSerializedSize and writeTo calls reuse the same ByteString.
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
     * Same String-or-ByteString storage and caching as guid_, written as field 2.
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
     * Same storage as guid_, written as field 3.
     */
    private Object number_;
    public boolean hasNumber() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getNumber() {
      Object ref = number_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          number_ = s;
        }
        return s;
      }
    }
    private ByteString getNumberBytes() {
      Object ref = number_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        number_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Date and duration are written as int64 varints, so a negative value takes ten bytes.
     */
    private long date_;
    public boolean hasDate() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public long getDate() {
      return date_;
    }

    private long duration_;
    public boolean hasDuration() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public long getDuration() {
      return duration_;
    }

    /**
     * type_ and new_ are int32 varints; negative values are sign-extended and also take ten bytes.
     */
    private int type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public int getType() {
      return type_;
    }

    private int new_;
    public boolean hasNew() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public int getNew() {
      return new_;
    }

    /**
     * Enum fields go on the wire as their number from getNumber().
     */
    private CommonProtos.ActionType actionType_;
    public boolean hasActionType() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public CommonProtos.ActionType getActionType() {
      return actionType_;
    }

    private CommonProtos.ConflictType conflictType_;
    public boolean hasConflictType() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public CommonProtos.ConflictType getConflictType() {
      return conflictType_;
    }

    /**
     * Defaults reported when a field is absent: empty strings, zero numbers, UNDEFINE and UNKNOWN.
     */
    private void initFields() {
      guid_ = "";
      luid_ = "";
      number_ = "";
      date_ = 0L;
      duration_ = 0L;
      type_ = 0;
      new_ = 0;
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
     * Writes set fields in ascending field-number order: 1 to 3 as length-delimited bytes, 4 to 7
     * as varints, and 20 and 21 as enum varints. getSerializedSize() runs first, which also caches
     * the byte forms of the strings before they are written.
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
        output.writeBytes(3, getNumberBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt64(4, date_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt64(5, duration_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt32(6, type_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeInt32(7, new_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeEnum(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeEnum(21, conflictType_.getNumber());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Uses the same field tests as writeTo, so the cached size matches what writeTo emits;
     * computed once because the message cannot change.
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
          .computeBytesSize(3, getNumberBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(4, date_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(5, duration_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(6, type_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(7, new_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        // Fields 20 and 21 need a two-byte tag, since 20 << 3 = 160 is more than one varint byte
        // can hold.
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(21, conflictType_.getNumber());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Call prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Mutable accumulator for Call; each setter records the presence bit together with the value.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<Call, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      public Builder clear() {
        super.clear();
        guid_ = "";
        luid_ = "";
        number_ = "";
        date_ = 0L;
        duration_ = 0L;
        type_ = 0;
        new_ = 0;
        actionType_ = CommonProtos.ActionType.UNDEFINE;
        conflictType_ = CommonProtos.ConflictType.UNKNOWN;
        bitField0_ = 0;
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder clone() {
        // Cloning round-trips through a built message; Call holds only unchangeable values, so
        // neither side can alter what the other sees.
        return create().mergeFrom(buildPartial());
      }

      public Call getDefaultInstanceForType() {
        return Call.getDefaultInstance();
      }

      public Call build() {
        Call result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Every value is copied whether set or not, but only bits set in this builder reach the
       * result, so an unset field carries its default and its has...() returns false.
       */
      public Call buildPartial() {
        Call result = new Call(this);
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
        result.number_ = number_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.date_ = date_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.duration_ = duration_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.new_ = new_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.actionType_ = actionType_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.conflictType_ = conflictType_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      public Builder mergeFrom(Call other) {
        // Only fields present in other overwrite this builder; absent fields keep whatever this
        // builder already holds.
        if (other == Call.getDefaultInstance()) return this;
        if (other.hasGuid()) {
          setGuid(other.getGuid());
        }
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasNumber()) {
          setNumber(other.getNumber());
        }
        if (other.hasDate()) {
          setDate(other.getDate());
        }
        if (other.hasDuration()) {
          setDuration(other.getDuration());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasNew()) {
          setNew(other.getNew());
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
       * Tags combine field number and wire type: 10, 18 and 26 are fields 1 to 3 as
       * length-delimited bytes; 32 to 56 are fields 4 to 7 as varints, for example 32 = 4 << 3 |
       * 0; 160 and 168 are fields 20 and 21 as varints. A field that appears again overwrites the
       * earlier value.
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
                  // The raw bytes are kept; decoding to a String waits until getGuid() is called.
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
                  number_ = input.readBytes();
                  break;
                }
                case 32: {
                  bitField0_ |= 0x00000008;
                  date_ = input.readInt64();
                  break;
                }
                case 40: {
                  bitField0_ |= 0x00000010;
                  duration_ = input.readInt64();
                  break;
                }
                case 48: {
                  bitField0_ |= 0x00000020;
                  type_ = input.readInt32();
                  break;
                }
                case 56: {
                  bitField0_ |= 0x00000040;
                  new_ = input.readInt32();
                  break;
                }
                case 160: {
                  // A number outside the known set makes valueOf return null; the value is then
                  // dropped and the field stays unset rather than being kept as an unknown field.
                  int rawValue = input.readEnum();
                  CommonProtos.ActionType value = CommonProtos.ActionType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000080;
                    actionType_ = value;
                  }
                  break;
                }
                case 168: {
                  int rawValue = input.readEnum();
                  CommonProtos.ConflictType value = CommonProtos.ConflictType.valueOf(rawValue);
                  if (value != null) {
                    bitField0_ |= 0x00000100;
                    conflictType_ = value;
                  }
                  break;
                }
              }
            }
      }

      /**
       * Same bit layout as the message's bitField0_.
       */
      private int bitField0_;

      /**
       * Holds a String from a setter or a ByteString from parsing, and buildPartial() passes
       * either form to the message.
       */
      private Object guid_ = "";
      public Builder setGuid(String value) {
        // Null is refused, since sizing and writing would dereference it.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        guid_ = value;

        return this;
      }

      private Object luid_ = "";
      public Builder setLuid(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        luid_ = value;

        return this;
      }

      private Object number_ = "";
      public Builder setNumber(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        number_ = value;

        return this;
      }

      /**
       * Setting a value equal to the default still marks the field present, so it is written out.
       */
      private long date_ ;
      public Builder setDate(long value) {
        bitField0_ |= 0x00000008;
        date_ = value;

        return this;
      }

      private long duration_ ;
      public Builder setDuration(long value) {
        bitField0_ |= 0x00000010;
        duration_ = value;

        return this;
      }

      private int type_ ;
      public Builder setType(int value) {
        bitField0_ |= 0x00000020;
        type_ = value;

        return this;
      }

      private int new_ ;
      public Builder setNew(int value) {
        bitField0_ |= 0x00000040;
        new_ = value;

        return this;
      }

      /**
       * Starts at UNDEFINE, matching the message default, so an unset action reads the same on
       * builder and message.
       */
      private CommonProtos.ActionType actionType_ = CommonProtos.ActionType.UNDEFINE;
      public Builder setActionType(CommonProtos.ActionType value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        actionType_ = value;

        return this;
      }

      private CommonProtos.ConflictType conflictType_ = CommonProtos.ConflictType.UNKNOWN;
      public Builder setConflictType(CommonProtos.ConflictType value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        conflictType_ = value;

        return this;
      }
    }

    static {
      // The default instance is created without a builder and filled by initFields(), so its bit
      // mask stays 0 and every has...() returns false.
      defaultInstance = new Call(true);
      defaultInstance.initFields();
    }
  }


}
