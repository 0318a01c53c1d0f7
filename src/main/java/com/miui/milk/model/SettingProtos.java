/*
 * Builds, parses and encodes three protocol buffer lite messages: a Settings container with two
 * repeated lists, and two row types (SystemSetting, SecureSetting) that each hold three optional
 * strings. A message is immutable once built and comes only from its nested Builder, which is
 * filled by setters and add calls or by mergeFrom reading a CodedInputStream tag by tag.
 * buildPartial copies the builder's state into a new message. writeTo first memoizes sizes so that
 * length prefixes reuse one computation. Each type's default instance, created in its static
 * block, is the shared empty value that mergeFrom skips by identity.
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
 * Protocol buffer lite messages for device settings: a Settings message holds the rows of the
 * system and secure settings tables as name/value pairs.
 */
public final class SettingProtos {
  /**
   * The outer class only groups the message types and cannot be instantiated from outside.
   */
  private SettingProtos() {
  }

  /**
   * Field 1 holds the system settings, field 2 the secure settings.
   */
  public static final class Settings extends GeneratedMessageLite {
    /**
     * Cached answer of isInitialized: -1 means not yet computed and 1 means initialized. There are
     * no required fields, so the first call always stores 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Used by buildPartial. The list fields are not set here; the builder assigns them right after
     * construction.
     */
    private Settings(Builder builder) {
      super(builder);
    }
    /**
     * Used only to create the default instance. The list fields stay null until the static block
     * calls initFields.
     */
    private Settings(boolean noInit) {}

    /**
     * Shared empty Settings, assigned in the static block at the end of the class.
     * Builder.mergeFrom compares against it by reference and returns at once on a match.
     */
    private static final Settings defaultInstance;
    public static Settings getDefaultInstance() {
      return defaultInstance;
    }

    public Settings getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Repeated field 1. This list is never mutated after build: it is the empty list, an
     * unmodifiable wrapper made by buildPartial, or a list adopted unchanged from another built
     * message.
     */
    private List<SystemSetting> system_;
    /**
     * Returns the stored list itself, not a copy, which is why system_ must stay immutable.
     */
    public List<SystemSetting> getSystemList() {
      return system_;
    }
    public int getSystemCount() {
      return system_.size();
    }
    public SystemSetting getSystem(int index) {
      return system_.get(index);
    }

    /**
     * Repeated field 2, kept under the same immutability rule as system_.
     */
    private List<SecureSetting> secure_;
    public List<SecureSetting> getSecureList() {
      return secure_;
    }
    public int getSecureCount() {
      return secure_.size();
    }
    public SecureSetting getSecure(int index) {
      return secure_.get(index);
    }

    /**
     * Gives the default instance empty lists, so the count and index getters on it work instead of
     * hitting null.
     */
    private void initFields() {
      system_ = java.util.Collections.emptyList();
      secure_ = java.util.Collections.emptyList();
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Emits every system row as field 1 and then every secure row as field 2, each as a
     * length-delimited nested message in list order. All field-1 entries therefore come before all
     * field-2 entries on the wire.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Called only for its side effect. It memoizes this message's size and, through
      // computeMessageSize, each row's size, so the length prefixes that writeMessage emits come
      // from cache.
      getSerializedSize();
      for (int i = 0; i < system_.size(); i++) {
        output.writeMessage(1, system_.get(i));
      }
      for (int i = 0; i < secure_.size(); i++) {
        output.writeMessage(2, secure_.get(i));
      }
    }

    /**
     * Cache of the encoded byte count, with -1 meaning not computed. Caching is sound because a
     * built message's lists never change.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Each row adds one tag byte, a varint length prefix and the row's own size. For example, a
      // 20-byte row adds 1 + 1 + 20 = 22 bytes, and an empty Settings encodes to 0 bytes.
      size = 0;
      for (int i = 0; i < system_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, system_.get(i));
      }
      for (int i = 0; i < secure_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, secure_.get(i));
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Java serialization writes whatever object the superclass returns here instead of this
     * message.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies prototype into a fresh builder through mergeFrom. The builder shares prototype's
     * immutable lists until its first add, which copies them.
     */
    public static Builder newBuilder(Settings prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * In this builder, bits 0x1 (system_) and 0x2 (secure_) of bitField0_ do not mean presence. A
     * set bit means the list is an ArrayList this builder owns and may append to. A clear bit
     * means the list may be shared with a built message and must be copied before any change.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<Settings, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      /**
       * Empty hook: this builder has no nested builders to create eagerly.
       */
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets both lists and clears both ownership bits, so the next add allocates a fresh
       * ArrayList and never touches a list that an earlier built message still holds.
       */
      public Builder clear() {
        super.clear();
        system_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        secure_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      /**
       * buildPartial freezes the current lists, so the clone and this builder begin by sharing
       * them. The first add on either side copies before appending.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Settings getDefaultInstanceForType() {
        return Settings.getDefaultInstance();
      }

      /**
       * isInitialized always returns true for Settings, so the exception branch is not reached
       * with the code shown. The check keeps the usual build contract.
       */
      public Settings build() {
        Settings result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Hands the builder's lists to the new message. An owned list is first wrapped unmodifiable
       * and its bit cleared, so a later add on this builder copies into a new ArrayList and cannot
       * alter the message it just built.
       */
      public Settings buildPartial() {
        Settings result = new Settings(this);
        int from_bitField0_ = bitField0_;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          system_ = java.util.Collections.unmodifiableList(system_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.system_ = system_;
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          secure_ = java.util.Collections.unmodifiableList(secure_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.secure_ = secure_;
        return result;
      }

      /**
       * Appends other's rows after this builder's rows. If this builder's list is empty, it adopts
       * other's immutable list without copying and clears the ownership bit. Otherwise it makes
       * its list mutable and calls addAll. Example: a builder holding [a] merged with [b, c]
       * yields [a, b, c].
       */
      public Builder mergeFrom(Settings other) {
        if (other == Settings.getDefaultInstance()) return this;
        if (!other.system_.isEmpty()) {
          if (system_.isEmpty()) {
            system_ = other.system_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureSystemIsMutable();
            system_.addAll(other.system_);
          }

        }
        if (!other.secure_.isEmpty()) {
          if (secure_.isEmpty()) {
            secure_ = other.secure_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureSecureIsMutable();
            secure_.addAll(other.secure_);
          }

        }
        return this;
      }

      /**
       * Always true, because Settings declares no required fields.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads fields until end of input, appending each nested row. Repeated occurrences
       * accumulate in wire order, and rows already in the builder are kept.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            while (true) {
              // A tag is the field number shifted left three bits, ORed with the wire type.
              // readTag returns 0 at end of input, and case 0 then ends the loop.
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  return this;
                default: {
                  // Skips a field this message does not declare. A false return signals an
                  // end-group tag, which also stops reading.
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                // Tag 10 is field 1 (1 << 3 = 8) with wire type 2, length-delimited: one system
                // row.
                case 10: {
                  // The row is parsed into its own builder, limited by its length prefix, and then
                  // appended through addSystem, which takes ownership of the list.
                  SystemSetting.Builder subBuilder = SystemSetting.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addSystem(subBuilder.buildPartial());
                  break;
                }
                // Tag 18 is field 2 (2 << 3 = 16) with wire type 2: one secure row.
                case 18: {
                  SecureSetting.Builder subBuilder = SecureSetting.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addSecure(subBuilder.buildPartial());
                  break;
                }
              }
            }
      }

      /**
       * Ownership bits for system_ and secure_, with the meaning described on the Builder class.
       */
      private int bitField0_;

      private List<SystemSetting> system_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write step that every mutation of system_ must call first. If the list is not
       * owned, it is replaced by a new ArrayList holding the same rows and marked owned.
       */
      private void ensureSystemIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          system_ = new ArrayList<SystemSetting>(system_);
          bitField0_ |= 0x00000001;
         }
      }
      /**
       * Read-only view over the live list, so adds made on this builder later show through it.
       */
      public List<SystemSetting> getSystemList() {
        return java.util.Collections.unmodifiableList(system_);
      }
      public int getSystemCount() {
        return system_.size();
      }
      public SystemSetting getSystem(int index) {
        return system_.get(index);
      }
      /**
       * Throws NullPointerException before touching the list, so a rejected call leaves both the
       * list and its ownership bit unchanged.
       */
      public Builder addSystem(SystemSetting value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSystemIsMutable();
        system_.add(value);

        return this;
      }
      /**
       * Appends a snapshot taken by builderForValue.build(). Later changes to that builder do not
       * reach this list.
       */
      public Builder addSystem(
          SystemSetting.Builder builderForValue) {
        ensureSystemIsMutable();
        system_.add(builderForValue.build());

        return this;
      }

      /**
       * Same ownership scheme as system_, but using bit 0x2.
       */
      private List<SecureSetting> secure_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write for secure_, the counterpart of ensureSystemIsMutable.
       */
      private void ensureSecureIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          secure_ = new ArrayList<SecureSetting>(secure_);
          bitField0_ |= 0x00000002;
         }
      }
      public List<SecureSetting> getSecureList() {
        return java.util.Collections.unmodifiableList(secure_);
      }
      public int getSecureCount() {
        return secure_.size();
      }
      public SecureSetting getSecure(int index) {
        return secure_.get(index);
      }
      /**
       * Rejects null before the copy-on-write step, leaving state untouched on failure.
       */
      public Builder addSecure(SecureSetting value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSecureIsMutable();
        secure_.add(value);

        return this;
      }
      public Builder addSecure(
          SecureSetting.Builder builderForValue) {
        ensureSecureIsMutable();
        secure_.add(builderForValue.build());

        return this;
      }

    }

    static {
      // Runs once, at class load. The no-init constructor followed by initFields yields empty
      // lists rather than nulls.
      defaultInstance = new Settings(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One row of the system settings table.
   */
  public static final class SystemSetting extends GeneratedMessageLite {
    /**
     * Memoized isInitialized result. It always settles at 1, because this row has no required
     * fields.
     */
    private byte memoizedIsInitialized = -1;
    private SystemSetting(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance. Its string fields are filled by initFields in the static
     * block.
     */
    private SystemSetting(boolean noInit) {}

    /**
     * Shared empty row. Builder.mergeFrom treats it as a no-op by reference.
     */
    private static final SystemSetting defaultInstance;
    public static SystemSetting getDefaultInstance() {
      return defaultInstance;
    }

    public SystemSetting getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Presence bits: 0x1 luid (field 1), 0x2 name (field 2), 0x4 value (field 3). writeTo and
     * getSerializedSize emit only fields whose bit is set.
     */
    private int bitField0_;
    /**
     * Holds either a String or the raw ByteString read from the wire. The getters below switch it
     * between the two forms lazily.
     */
    private Object luid_;
    public boolean hasLuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Decodes the bytes as UTF-8 when asked. The String is cached only when the bytes are valid
     * UTF-8, so a malformed value keeps its original bytes for re-encoding and is decoded again on
     * every call.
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
     * Encodes the String once and stores the bytes in its place for writeTo and getSerializedSize.
     * After that, getLuid decodes again, so the field can flip between forms while its content
     * stays the same.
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
     * Same String/ByteString scheme as luid_, with presence tracked by bit 0x2.
     */
    private Object name_;
    public boolean hasName() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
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
     * Same String/ByteString scheme, with presence tracked by bit 0x4.
     */
    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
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
     * Empty strings for the default instance, whose presence bits are all clear, so it encodes to
     * zero bytes.
     */
    private void initFields() {
      luid_ = "";
      name_ = "";
      value_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes only fields whose bit is set, in field-number order. An unset field produces no
     * bytes, even though its getter returns the empty string.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Memoizes the size, and in doing so converts the string fields to cached ByteString form,
      // before anything is written.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getLuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getNameBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getValueBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Example: with only luid "ab" set, the size is 1 tag byte + 1 length byte + 2 data bytes =
      // 4.
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getLuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getNameBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getValueBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(SystemSetting prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Mutable builder for one system row. Its bitField0_ uses the same presence bits as the
     * message, and each setter turns on its own bit.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<SystemSetting, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Restores the empty-string defaults and clears every presence bit, so a following build
       * emits no fields.
       */
      public Builder clear() {
        super.clear();
        luid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        name_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      /**
       * buildPartial does not reset this builder. The snapshot it returns is merged into a fresh
       * builder, copying only the fields that are set.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public SystemSetting getDefaultInstanceForType() {
        return SystemSetting.getDefaultInstance();
      }

      public SystemSetting build() {
        SystemSetting result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies each value across, and copies each presence bit one by one. Values move even when
       * their bit is clear, so an unset field carries the empty-string default.
       */
      public SystemSetting buildPartial() {
        SystemSetting result = new SystemSetting(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.luid_ = luid_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.name_ = name_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.value_ = value_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Overwrites only the fields that other has set; fields unset in other keep this builder's
       * values. Example: a builder with name "a" merged with a row having only value "b" ends with
       * name "a" and value "b".
       */
      public Builder mergeFrom(SystemSetting other) {
        if (other == SystemSetting.getDefaultInstance()) return this;
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasName()) {
          setName(other.getName());
        }
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads luid, name and value until end of input. A field seen twice keeps the last value
       * read, and unknown fields are skipped.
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
                // Tag 10 = (1 << 3) | 2: field 1. The bytes are stored raw and decoded only when a
                // getter asks for them.
                case 10: {
                  bitField0_ |= 0x00000001;
                  luid_ = input.readBytes();
                  break;
                }
                // Tag 18 = (2 << 3) | 2: field 2, the name.
                case 18: {
                  bitField0_ |= 0x00000002;
                  name_ = input.readBytes();
                  break;
                }
                // Tag 26 = (3 << 3) | 2: field 3, the value.
                case 26: {
                  bitField0_ |= 0x00000004;
                  value_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object luid_ = "";
      public boolean hasLuid() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Unlike the message getter, this one decodes and caches the String every time, with no
       * UTF-8 validity check.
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
       * Rejects null. Setting the empty string still marks the field present, so it is written
       * with a zero length prefix.
       */
      public Builder setLuid(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        luid_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private Object name_ = "";
      public boolean hasName() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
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
      /**
       * Same rules as setLuid, but for bit 0x2.
       */
      public Builder setName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        name_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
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
       * Same rules as setLuid, but for bit 0x4.
       */
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        value_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // Creates the empty row once, at class load, before any caller can reach getDefaultInstance.
      defaultInstance = new SystemSetting(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One row of the secure settings table.
   */
  public static final class SecureSetting extends GeneratedMessageLite {
    /**
     * Memoized isInitialized result. It always becomes 1, because no field is required.
     */
    private byte memoizedIsInitialized = -1;
    private SecureSetting(Builder builder) {
      super(builder);
    }
    /**
     * Only the static block uses this constructor; initFields then sets the empty strings.
     */
    private SecureSetting(boolean noInit) {}

    private static final SecureSetting defaultInstance;
    public static SecureSetting getDefaultInstance() {
      return defaultInstance;
    }

    public SecureSetting getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Presence bits match SystemSetting: 0x1 luid (field 1), 0x2 name (field 2), 0x4 value (field
     * 3).
     */
    private int bitField0_;
    /**
     * String or raw ByteString, converted lazily by the getters in the same way as in
     * SystemSetting.
     */
    private Object luid_;
    public boolean hasLuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Caches the decoded String only for valid UTF-8 bytes. Malformed bytes are decoded anew on
     * each call and stay available unchanged for writing.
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
     * Replaces a cached String with its UTF-8 bytes, so repeated size and write calls encode it
     * only once.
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

    private Object name_;
    public boolean hasName() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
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

    private Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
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
     * Empty values for the default instance. Since no presence bits are set, it serializes to
     * nothing.
     */
    private void initFields() {
      luid_ = "";
      name_ = "";
      value_ = "";
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Emits luid, name and value as fields 1 to 3, but only those whose presence bit is set.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getLuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getNameBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getValueBytes());
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: name "x" and value "yz" set gives (1 + 1 + 1) + (1 + 1 + 2) = 7 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getLuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getNameBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getValueBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(SecureSetting prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Builder for one secure row, with presence bits identical to the message's.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<SecureSetting, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears all three values and bits, giving a builder equivalent to a new one.
       */
      public Builder clear() {
        super.clear();
        luid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        name_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public SecureSetting getDefaultInstanceForType() {
        return SecureSetting.getDefaultInstance();
      }

      public SecureSetting build() {
        SecureSetting result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Transfers each field together with its presence bit. The builder stays usable afterward,
       * and its later setters do not affect the returned row.
       */
      public SecureSetting buildPartial() {
        SecureSetting result = new SecureSetting(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.luid_ = luid_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.name_ = name_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.value_ = value_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Copies only the fields that other marks present. Passing the default instance returns
       * immediately.
       */
      public Builder mergeFrom(SecureSetting other) {
        if (other == SecureSetting.getDefaultInstance()) return this;
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasName()) {
          setName(other.getName());
        }
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses until end of input or an end-group tag. A later occurrence of a field replaces the
       * earlier one.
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
                // Tag 10: field 1, length-delimited, kept as raw bytes.
                case 10: {
                  bitField0_ |= 0x00000001;
                  luid_ = input.readBytes();
                  break;
                }
                // Tag 18: field 2.
                case 18: {
                  bitField0_ |= 0x00000002;
                  name_ = input.readBytes();
                  break;
                }
                // Tag 26: field 3.
                case 26: {
                  bitField0_ |= 0x00000004;
                  value_ = input.readBytes();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private Object luid_ = "";
      public boolean hasLuid() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes without a validity check and always caches the String.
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
       * Null is rejected, and the empty string counts as a set value.
       */
      public Builder setLuid(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        luid_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private Object name_ = "";
      public boolean hasName() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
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

        bitField0_ |= 0x00000002;
        return this;
      }

      private Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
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

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // Static initialisation of the shared empty secure row.
      defaultInstance = new SecureSetting(true);
      defaultInstance.initFields();
    }
  }

}
