/*
 * Defines two protocol buffer lite messages for saved wireless network settings: a container
 * holding an ordered list of entries, and the entry itself with string, int32, bytes and enum
 * fields. A message cannot be changed once built. Values are gathered in a nested Builder and
 * handed to a new message by buildPartial or build. Builder.mergeFrom(CodedInputStream) reads wire
 * tags and stores raw bytes, and message getters decode those bytes to text only when asked.
 * writeTo and getSerializedSize emit only fields whose presence bit is set, and a static default
 * instance per type stands for the empty message and lets merges return early.
 */
package com.miui.milk.model;

/**
 * Holder for the two message types; the private constructor below means it is never instantiated.
 */
public final class WifiProtos {
  private WifiProtos() {
  }
  /**
   * Message with a single repeated field of WifiConfig entries under field number 1, kept in the
   * order they were added or parsed.
   */
  public static final class Wifi extends
      com.google.protobuf.GeneratedMessageLite {
    // Use Wifi.newBuilder() to construct.
    private Wifi(Builder builder) {
      // Only hands the builder to the base class; the list field is assigned afterwards by
      // Builder.buildPartial.
      super(builder);
    }
    /**
     * Leaves wifiConfig_ null; the only caller is the static block, which runs initFields right
     * after so the default instance never exposes null.
     */
    private Wifi(boolean noInit) {}

    /**
     * Shared empty instance, set once in the static block; Builder.mergeFrom compares against it
     * by identity to skip work.
     */
    private static final Wifi defaultInstance;
    public static Wifi getDefaultInstance() {
      return defaultInstance;
    }


    // repeated WifiConfig wifiConfig = 1;
    private java.util.List<com.miui.milk.model.WifiProtos.WifiConfig> wifiConfig_;
    /**
     * Returns the stored list itself, not a copy. In a built message it is emptyList, an
     * unmodifiableList wrapper made by buildPartial, or another message's list adopted by
     * mergeFrom, so callers cannot add to it through this reference.
     */
    public java.util.List<com.miui.milk.model.WifiProtos.WifiConfig> getWifiConfigList() {
      return wifiConfig_;
    }

    /**
     * Gives the default instance an empty list, so getWifiConfigList and the loops in writeTo and
     * getSerializedSize see size 0 rather than null.
     */
    private void initFields() {
      wifiConfig_ = java.util.Collections.emptyList();
    }
    /**
     * Cache for isInitialized: -1 means not yet checked and 1 means initialized. No field is
     * required, so the first call stores 1 and every call returns true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }


    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Runs the size pass first so this message's size and each entry's size are cached;
      // writeMessage then writes each entry's length prefix from those cached values instead of
      // walking the entry twice.
      getSerializedSize();
      // Each entry is written as its own field-1 record in list order, so an empty list produces
      // zero bytes.
      for (int i = 0; i < wifiConfig_.size(); i++) {
        output.writeMessage(1, wifiConfig_.get(i));
      }
    }

    /**
     * Size cache, with -1 meaning not computed. The cached value stays valid because the list
     * cannot change after the message is built.
     */
    private int memoizedSerializedSize = -1;
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < wifiConfig_.size(); i++) {
        // Each entry costs one tag byte plus a varint length plus the entry's own size; an entry
        // of 5 bytes adds 1 + 1 + 5 = 7, so two such entries give 14.
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, wifiConfig_.get(i));
      }
      memoizedSerializedSize = size;
      return size;
    }

    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      // Java serialization gets whatever replacement object the superclass produces; nothing is
      // added here.
      return super.writeReplace();
    }


    public static com.miui.milk.model.WifiProtos.Wifi.Builder newBuilder() { return com.miui.milk.model.WifiProtos.Wifi.Builder.create(); }
    public Wifi getDefaultInstanceForType() { return defaultInstance; }
    public Builder newBuilderForType() { return newBuilder(); }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Copies the prototype through mergeFrom, so the new builder first shares the prototype's list
     * and copies it only on its first addWifiConfig.
     */
    public static com.miui.milk.model.WifiProtos.Wifi.Builder newBuilder(com.miui.milk.model.WifiProtos.Wifi prototype) { return newBuilder().mergeFrom(prototype); }

    /**
     * Mutable counterpart of Wifi. It owns wifiConfig_ only while bit 0x1 of bitField0_ is set;
     * otherwise the list may be shared with a built message and must be copied before any add.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.miui.milk.model.WifiProtos.Wifi, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      /**
       * Empty hook called from the constructor; it performs no work.
       */
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets the base builder state first, then drops the list and the ownership bit, so a
       * following add starts a fresh ArrayList.
       */
      public Builder clear() {
        super.clear();
        wifiConfig_ = java.util.Collections.emptyList();
        bitField0_ = 0;
        return this;
      }

      public Wifi getDefaultInstanceForType() {
        return Wifi.getDefaultInstance();
      }

      /**
       * Always true because no field is required; as a result build never reaches the exception
       * below.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Same as buildPartial plus the initialization check, which for this type always passes.
       */
      public Wifi build() {
        Wifi result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public Builder clone() {
        // Copies by building a partial message and merging it into a new builder. As a side effect
        // buildPartial freezes this builder's list and clears its bit, so both the original and
        // the clone copy the list before their next add.
        return create().mergeFrom(buildPartial());
      }

      @java.lang.Override
      public com.miui.milk.model.WifiProtos.Wifi buildPartial() {
        // The private constructor only records the builder; the list is attached below.
        com.miui.milk.model.WifiProtos.Wifi result = new com.miui.milk.model.WifiProtos.Wifi(this);
        int from_bitField0_ = bitField0_;
        // When the builder owns a mutable list, it is wrapped read-only and ownership is given up.
        // For example, add A (bit set, ArrayList [A]), buildPartial (wrapper around [A], bit
        // cleared), then add B: ensureWifiConfigIsMutable copies to a new [A, B], and the first
        // message still sees [A].
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          wifiConfig_ = java.util.Collections.unmodifiableList(wifiConfig_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        // The message and builder now hold the same list reference, which the cleared bit
        // guarantees the builder will not modify in place.
        result.wifiConfig_ = wifiConfig_;
        return result;
      }

      public Builder mergeFrom(com.miui.milk.model.WifiProtos.Wifi other) {
        // Merging the shared empty instance cannot change anything, so it returns at once.
        if (other == com.miui.milk.model.WifiProtos.Wifi.getDefaultInstance()) return this;
        if (!other.wifiConfig_.isEmpty()) {
          // With nothing of its own, the builder adopts the other message's list without copying
          // and clears the ownership bit so a later add copies it first.
          if (wifiConfig_.isEmpty()) {
            wifiConfig_ = other.wifiConfig_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise the entries are appended after the existing ones, because repeated fields
            // concatenate on merge: [A] merged with [B, C] gives [A, B, C].
            ensureWifiConfigIsMutable();
            wifiConfig_.addAll(other.wifiConfig_);
          }

        }
        return this;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Reads one field per iteration until the stream ends or an end-group tag is seen.
        while (true) {
          // A tag of 0 means the input is exhausted, which ends the parse at case 0.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              return this;
            default: {
              // Fields with other tags are skipped; a false result marks an end-group tag, which
              // also ends this message.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                return this;
              }
              break;
            }
            // Tag 10 is field 1 shifted left by 3 with wire type 2 (length-delimited): (1 << 3) |
            // 2 = 10.
            case 10: {
              com.miui.milk.model.WifiProtos.WifiConfig.Builder subBuilder = com.miui.milk.model.WifiProtos.WifiConfig.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              // buildPartial is enough here because WifiConfig has no required fields, so build
              // would return the same result.
              addWifiConfig(subBuilder.buildPartial());
              break;
            }
          }
        }
      }

      /**
       * Bit 0x1 set means wifiConfig_ is a private ArrayList owned by this builder and may be
       * modified in place.
       */
      private int bitField0_;

      // repeated WifiConfig wifiConfig = 1;
      private java.util.List<com.miui.milk.model.WifiProtos.WifiConfig> wifiConfig_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write step: any list not owned (emptyList, a wrapper handed to a message, or a
       * list adopted from another message) is copied into a new ArrayList before the first
       * mutation.
       */
      private void ensureWifiConfigIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          wifiConfig_ = new java.util.ArrayList<com.miui.milk.model.WifiProtos.WifiConfig>(wifiConfig_);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * A null entry throws before anything changes, so the list never contains null.
       */
      public Builder addWifiConfig(com.miui.milk.model.WifiProtos.WifiConfig value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureWifiConfigIsMutable();
        wifiConfig_.add(value);

        return this;
      }
    }

    static {
      // Builds the default instance without a builder and fills in its empty list.
      defaultInstance = new Wifi(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Message made of optional fields only. Presence of each field is tracked by one bit in
   * bitField0_, and a field is written only when its bit is set, so an explicit empty string or 0
   * is still sent once set.
   */
  public static final class WifiConfig extends
      com.google.protobuf.GeneratedMessageLite {
    // Use WifiConfig.newBuilder() to construct.
    private WifiConfig(Builder builder) {
      super(builder);
    }
    /**
     * Skips field setup; the only caller is the static block, which runs initFields right after.
     */
    private WifiConfig(boolean noInit) {}

    /**
     * Shared empty instance with no presence bits set, whose getters return "", 0,
     * ByteString.EMPTY, UNDEFINE or UNKNOWN.
     */
    private static final WifiConfig defaultInstance;
    public static WifiConfig getDefaultInstance() {
      return defaultInstance;
    }

    /**
     * Presence bits. Bits 0x1 through 0x10000000 follow the string, int and bytes fields in
     * declaration order (guid 0x1 up to ca_cert_file 0x10000000), while action_type and
     * conflict_type sit at 0x20000000 and 0x40000000 despite their field numbers 20 and 21.
     */
    private int bitField0_;

    // optional string guid = 1;
    private java.lang.Object guid_;
    /**
     * The guid bit is 0x1 and its wire tag is (1 << 3) | 2 = 10.
     */
    public boolean hasGuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * The field holds either a String (set through the builder) or a ByteString (parsed from the
     * wire). A String is returned as is; bytes are decoded as UTF-8 here.
     */
    public String getGuid() {
      java.lang.Object ref = guid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        // The decoded text replaces the bytes only when they are valid UTF-8. Invalid input stays
        // as the original ByteString, so it is decoded again on each call while writeTo still
        // sends the exact bytes that were received.
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          guid_ = s;
        }
        return s;
      }
    }
    /**
     * Used only by writeTo and getSerializedSize. A String is encoded once and the ByteString is
     * stored back in its place, so later writes reuse it and the field switches representation.
     */
    private com.google.protobuf.ByteString getGuidBytes() {
      java.lang.Object ref = guid_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        guid_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string luid = 2;
    private java.lang.Object luid_;
    /**
     * The luid bit is 0x2; its tag is (2 << 3) | 2 = 18.
     */
    public boolean hasLuid() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Uses the same lazy String/ByteString scheme as getGuid.
     */
    public String getLuid() {
      java.lang.Object ref = luid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          luid_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getLuidBytes() {
      java.lang.Object ref = luid_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        luid_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string ssid = 3;
    private java.lang.Object ssid_;
    /**
     * The ssid bit is 0x4; its tag is (3 << 3) | 2 = 26.
     */
    public boolean hasSsid() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getSsid() {
      java.lang.Object ref = ssid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          ssid_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getSsidBytes() {
      java.lang.Object ref = ssid_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        ssid_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string bssid = 4;
    private java.lang.Object bssid_;
    /**
     * The bssid bit is 0x8; its tag is (4 << 3) | 2 = 34.
     */
    public boolean hasBssid() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public String getBssid() {
      java.lang.Object ref = bssid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          bssid_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getBssidBytes() {
      java.lang.Object ref = bssid_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        bssid_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string psk = 5;
    private java.lang.Object psk_;
    /**
     * The psk bit is 0x10; its tag is (5 << 3) | 2 = 42.
     */
    public boolean hasPsk() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public String getPsk() {
      java.lang.Object ref = psk_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          psk_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getPskBytes() {
      java.lang.Object ref = psk_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        psk_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string wep_key0 = 6;
    private java.lang.Object wepKey0_;
    /**
     * The wep_key0 bit is 0x20; its tag is (6 << 3) | 2 = 50.
     */
    public boolean hasWepKey0() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public String getWepKey0() {
      java.lang.Object ref = wepKey0_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          wepKey0_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getWepKey0Bytes() {
      java.lang.Object ref = wepKey0_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        wepKey0_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string wep_key1 = 7;
    private java.lang.Object wepKey1_;
    /**
     * The wep_key1 bit is 0x40; its tag is (7 << 3) | 2 = 58.
     */
    public boolean hasWepKey1() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public String getWepKey1() {
      java.lang.Object ref = wepKey1_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          wepKey1_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getWepKey1Bytes() {
      java.lang.Object ref = wepKey1_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        wepKey1_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string wep_key2 = 8;
    private java.lang.Object wepKey2_;
    /**
     * The wep_key2 bit is 0x80; its tag is (8 << 3) | 2 = 66.
     */
    public boolean hasWepKey2() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getWepKey2() {
      java.lang.Object ref = wepKey2_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          wepKey2_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getWepKey2Bytes() {
      java.lang.Object ref = wepKey2_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        wepKey2_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string wep_key3 = 9;
    private java.lang.Object wepKey3_;
    /**
     * The wep_key3 bit is 0x100; its tag is (9 << 3) | 2 = 74.
     */
    public boolean hasWepKey3() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public String getWepKey3() {
      java.lang.Object ref = wepKey3_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          wepKey3_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getWepKey3Bytes() {
      java.lang.Object ref = wepKey3_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        wepKey3_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional int32 wep_tx_key_index = 10;
    private int wepTxKeyIndex_;
    /**
     * The bit is 0x200. Int fields use wire type 0 (varint), so the tag is (10 << 3) | 0 = 80.
     */
    public boolean hasWepTxKeyIndex() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    /**
     * Returns 0 both when unset and when 0 was set explicitly; only hasWepTxKeyIndex tells the two
     * apart.
     */
    public int getWepTxKeyIndex() {
      return wepTxKeyIndex_;
    }

    // optional int32 priority = 11;
    private int priority_;
    /**
     * The priority bit is 0x400; its tag is (11 << 3) | 0 = 88.
     */
    public boolean hasPriority() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    public int getPriority() {
      return priority_;
    }

    // optional int32 scan_ssid = 12;
    private int scanSsid_;
    /**
     * The scan_ssid bit is 0x800; its tag is (12 << 3) | 0 = 96.
     */
    public boolean hasScanSsid() {
      return ((bitField0_ & 0x00000800) == 0x00000800);
    }
    public int getScanSsid() {
      return scanSsid_;
    }

    // optional int32 mode = 13;
    private int mode_;
    /**
     * The mode bit is 0x1000; its tag is (13 << 3) | 0 = 104.
     */
    public boolean hasMode() {
      return ((bitField0_ & 0x00001000) == 0x00001000);
    }
    public int getMode() {
      return mode_;
    }

    // optional string key_mgmt = 15;
    private java.lang.Object keyMgmt_;
    /**
     * Field number 15 (there is no field 14). The bit is 0x2000 and the tag is (15 << 3) | 2 =
     * 122, the last one-byte tag used here.
     */
    public boolean hasKeyMgmt() {
      return ((bitField0_ & 0x00002000) == 0x00002000);
    }
    public String getKeyMgmt() {
      java.lang.Object ref = keyMgmt_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          keyMgmt_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getKeyMgmtBytes() {
      java.lang.Object ref = keyMgmt_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        keyMgmt_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string proto = 16;
    private java.lang.Object proto_;
    /**
     * The proto bit is 0x4000. Its tag (16 << 3) | 2 = 130 is at least 128, so from here on each
     * tag takes two varint bytes.
     */
    public boolean hasProto() {
      return ((bitField0_ & 0x00004000) == 0x00004000);
    }
    public String getProto() {
      java.lang.Object ref = proto_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          proto_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getProtoBytes() {
      java.lang.Object ref = proto_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        proto_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string auth_alg = 17;
    private java.lang.Object authAlg_;
    /**
     * The auth_alg bit is 0x8000; its tag is (17 << 3) | 2 = 138.
     */
    public boolean hasAuthAlg() {
      return ((bitField0_ & 0x00008000) == 0x00008000);
    }
    public String getAuthAlg() {
      java.lang.Object ref = authAlg_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          authAlg_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getAuthAlgBytes() {
      java.lang.Object ref = authAlg_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        authAlg_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string pairwise = 18;
    private java.lang.Object pairwise_;
    /**
     * The pairwise bit is 0x10000; its tag is (18 << 3) | 2 = 146.
     */
    public boolean hasPairwise() {
      return ((bitField0_ & 0x00010000) == 0x00010000);
    }
    public String getPairwise() {
      java.lang.Object ref = pairwise_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          pairwise_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getPairwiseBytes() {
      java.lang.Object ref = pairwise_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        pairwise_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string group = 19;
    private java.lang.Object group_;
    /**
     * The group bit is 0x20000; its tag is (19 << 3) | 2 = 154.
     */
    public boolean hasGroup() {
      return ((bitField0_ & 0x00020000) == 0x00020000);
    }
    public String getGroup() {
      java.lang.Object ref = group_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          group_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getGroupBytes() {
      java.lang.Object ref = group_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        group_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional ActionType action_type = 20;
    private com.miui.milk.model.CommonProtos.ActionType actionType_;
    /**
     * Uses bit 0x20000000 rather than the next free low bit. The tag is (20 << 3) | 0 = 160,
     * because enums travel as varints.
     */
    public boolean hasActionType() {
      return ((bitField0_ & 0x20000000) == 0x20000000);
    }
    /**
     * Returns UNDEFINE when the field was never set or parsed, from initFields or the builder's
     * initial value.
     */
    public com.miui.milk.model.CommonProtos.ActionType getActionType() {
      return actionType_;
    }

    // optional ConflictType conflict_type = 21;
    private com.miui.milk.model.CommonProtos.ConflictType conflictType_;
    /**
     * Uses bit 0x40000000; the tag is (21 << 3) | 0 = 168. When unset, getConflictType returns
     * UNKNOWN.
     */
    public boolean hasConflictType() {
      return ((bitField0_ & 0x40000000) == 0x40000000);
    }
    public com.miui.milk.model.CommonProtos.ConflictType getConflictType() {
      return conflictType_;
    }

    // optional string eap = 31;
    private java.lang.Object eap_;
    /**
     * Field 31 takes bit 0x40000, the next low bit after group. Its tag is (31 << 3) | 2 = 250.
     */
    public boolean hasEap() {
      return ((bitField0_ & 0x00040000) == 0x00040000);
    }
    public String getEap() {
      java.lang.Object ref = eap_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          eap_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getEapBytes() {
      java.lang.Object ref = eap_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        eap_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string phase2 = 32;
    private java.lang.Object phase2_;
    /**
     * The phase2 bit is 0x80000; its tag is (32 << 3) | 2 = 258.
     */
    public boolean hasPhase2() {
      return ((bitField0_ & 0x00080000) == 0x00080000);
    }
    public String getPhase2() {
      java.lang.Object ref = phase2_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          phase2_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getPhase2Bytes() {
      java.lang.Object ref = phase2_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        phase2_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string identity = 33;
    private java.lang.Object identity_;
    /**
     * The identity bit is 0x100000; its tag is (33 << 3) | 2 = 266.
     */
    public boolean hasIdentity() {
      return ((bitField0_ & 0x00100000) == 0x00100000);
    }
    public String getIdentity() {
      java.lang.Object ref = identity_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          identity_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getIdentityBytes() {
      java.lang.Object ref = identity_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        identity_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string anonymous_identity = 34;
    private java.lang.Object anonymousIdentity_;
    /**
     * The anonymous_identity bit is 0x200000; its tag is (34 << 3) | 2 = 274.
     */
    public boolean hasAnonymousIdentity() {
      return ((bitField0_ & 0x00200000) == 0x00200000);
    }
    public String getAnonymousIdentity() {
      java.lang.Object ref = anonymousIdentity_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          anonymousIdentity_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getAnonymousIdentityBytes() {
      java.lang.Object ref = anonymousIdentity_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        anonymousIdentity_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string password = 35;
    private java.lang.Object password_;
    /**
     * The password bit is 0x400000; its tag is (35 << 3) | 2 = 282.
     */
    public boolean hasPassword() {
      return ((bitField0_ & 0x00400000) == 0x00400000);
    }
    public String getPassword() {
      java.lang.Object ref = password_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          password_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getPasswordBytes() {
      java.lang.Object ref = password_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        password_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string client_cert = 36;
    private java.lang.Object clientCert_;
    /**
     * The client_cert bit is 0x800000; its tag is (36 << 3) | 2 = 290.
     */
    public boolean hasClientCert() {
      return ((bitField0_ & 0x00800000) == 0x00800000);
    }
    public String getClientCert() {
      java.lang.Object ref = clientCert_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          clientCert_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getClientCertBytes() {
      java.lang.Object ref = clientCert_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        clientCert_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string private_key = 37;
    private java.lang.Object privateKey_;
    /**
     * The private_key bit is 0x1000000; its tag is (37 << 3) | 2 = 298.
     */
    public boolean hasPrivateKey() {
      return ((bitField0_ & 0x01000000) == 0x01000000);
    }
    public String getPrivateKey() {
      java.lang.Object ref = privateKey_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          privateKey_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getPrivateKeyBytes() {
      java.lang.Object ref = privateKey_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        privateKey_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional string ca_cert = 38;
    private java.lang.Object caCert_;
    /**
     * The ca_cert bit is 0x2000000; its tag is (38 << 3) | 2 = 306.
     */
    public boolean hasCaCert() {
      return ((bitField0_ & 0x02000000) == 0x02000000);
    }
    public String getCaCert() {
      java.lang.Object ref = caCert_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          caCert_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getCaCertBytes() {
      java.lang.Object ref = caCert_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        caCert_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    // optional bytes client_cert_file = 46;
    private com.google.protobuf.ByteString clientCertFile_;
    /**
     * A bytes field with bit 0x4000000 and tag (46 << 3) | 2 = 370. It is kept only as a
     * ByteString, so there is no UTF-8 conversion or caching.
     */
    public boolean hasClientCertFile() {
      return ((bitField0_ & 0x04000000) == 0x04000000);
    }
    /**
     * Returns ByteString.EMPTY when unset.
     */
    public com.google.protobuf.ByteString getClientCertFile() {
      return clientCertFile_;
    }

    // optional bytes private_key_file = 47;
    private com.google.protobuf.ByteString privateKeyFile_;
    /**
     * The private_key_file bit is 0x8000000; its tag is (47 << 3) | 2 = 378.
     */
    public boolean hasPrivateKeyFile() {
      return ((bitField0_ & 0x08000000) == 0x08000000);
    }
    public com.google.protobuf.ByteString getPrivateKeyFile() {
      return privateKeyFile_;
    }

    // optional bytes ca_cert_file = 48;
    private com.google.protobuf.ByteString caCertFile_;
    /**
     * The ca_cert_file bit is 0x10000000; its tag is (48 << 3) | 2 = 386.
     */
    public boolean hasCaCertFile() {
      return ((bitField0_ & 0x10000000) == 0x10000000);
    }
    public com.google.protobuf.ByteString getCaCertFile() {
      return caCertFile_;
    }

    /**
     * Sets the default values for the default instance only. bitField0_ stays 0, so none of these
     * defaults are serialized.
     */
    private void initFields() {
      guid_ = "";
      luid_ = "";
      ssid_ = "";
      bssid_ = "";
      psk_ = "";
      wepKey0_ = "";
      wepKey1_ = "";
      wepKey2_ = "";
      wepKey3_ = "";
      wepTxKeyIndex_ = 0;
      priority_ = 0;
      scanSsid_ = 0;
      mode_ = 0;
      keyMgmt_ = "";
      proto_ = "";
      authAlg_ = "";
      pairwise_ = "";
      group_ = "";
      eap_ = "";
      phase2_ = "";
      identity_ = "";
      anonymousIdentity_ = "";
      password_ = "";
      clientCert_ = "";
      privateKey_ = "";
      caCert_ = "";
      clientCertFile_ = com.google.protobuf.ByteString.EMPTY;
      privateKeyFile_ = com.google.protobuf.ByteString.EMPTY;
      caCertFile_ = com.google.protobuf.ByteString.EMPTY;
      actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
      conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
    }
    /**
     * No field is required, so the first call caches 1 and every call returns true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }


    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size cache before writing; the field order below follows field numbers, not bit
      // order.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // The String form, if any, is encoded and cached as a ByteString here.
        output.writeBytes(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getSsidBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getBssidBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getPskBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeBytes(6, getWepKey0Bytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getWepKey1Bytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getWepKey2Bytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(9, getWepKey3Bytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        // A negative int32 is written as a 10-byte varint, so -1 costs more than any small
        // positive value.
        output.writeInt32(10, wepTxKeyIndex_);
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeInt32(11, priority_);
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        output.writeInt32(12, scanSsid_);
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        output.writeInt32(13, mode_);
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        output.writeBytes(15, getKeyMgmtBytes());
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        output.writeBytes(16, getProtoBytes());
      }
      if (((bitField0_ & 0x00008000) == 0x00008000)) {
        output.writeBytes(17, getAuthAlgBytes());
      }
      if (((bitField0_ & 0x00010000) == 0x00010000)) {
        output.writeBytes(18, getPairwiseBytes());
      }
      if (((bitField0_ & 0x00020000) == 0x00020000)) {
        output.writeBytes(19, getGroupBytes());
      }
      // Fields 20 and 21 are written before field 31 even though their presence bits are the
      // highest, which keeps the output in field-number order.
      if (((bitField0_ & 0x20000000) == 0x20000000)) {
        // Only the enum's number goes on the wire, not its name.
        output.writeEnum(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x40000000) == 0x40000000)) {
        output.writeEnum(21, conflictType_.getNumber());
      }
      if (((bitField0_ & 0x00040000) == 0x00040000)) {
        output.writeBytes(31, getEapBytes());
      }
      if (((bitField0_ & 0x00080000) == 0x00080000)) {
        output.writeBytes(32, getPhase2Bytes());
      }
      if (((bitField0_ & 0x00100000) == 0x00100000)) {
        output.writeBytes(33, getIdentityBytes());
      }
      if (((bitField0_ & 0x00200000) == 0x00200000)) {
        output.writeBytes(34, getAnonymousIdentityBytes());
      }
      if (((bitField0_ & 0x00400000) == 0x00400000)) {
        output.writeBytes(35, getPasswordBytes());
      }
      if (((bitField0_ & 0x00800000) == 0x00800000)) {
        output.writeBytes(36, getClientCertBytes());
      }
      if (((bitField0_ & 0x01000000) == 0x01000000)) {
        output.writeBytes(37, getPrivateKeyBytes());
      }
      if (((bitField0_ & 0x02000000) == 0x02000000)) {
        output.writeBytes(38, getCaCertBytes());
      }
      if (((bitField0_ & 0x04000000) == 0x04000000)) {
        // The bytes are written unchanged with their length prefix.
        output.writeBytes(46, clientCertFile_);
      }
      if (((bitField0_ & 0x08000000) == 0x08000000)) {
        output.writeBytes(47, privateKeyFile_);
      }
      if (((bitField0_ & 0x10000000) == 0x10000000)) {
        output.writeBytes(48, caCertFile_);
      }
    }

    /**
     * Size cache, with -1 meaning not computed. It stays valid because fields do not change after
     * build; the only later change is a value switching between String and ByteString, which has
     * the same encoded bytes when the text came from valid UTF-8.
     */
    private int memoizedSerializedSize = -1;
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // One tag byte, a varint length and the bytes: a 3-byte guid adds 1 + 1 + 3 = 5.
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getSsidBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getBssidBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getPskBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(6, getWepKey0Bytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, getWepKey1Bytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getWepKey2Bytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(9, getWepKey3Bytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        // One tag byte plus the varint: a value of 5 adds 1 + 1 = 2, while -1 adds 1 + 10 = 11.
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(10, wepTxKeyIndex_);
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(11, priority_);
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(12, scanSsid_);
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(13, mode_);
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(15, getKeyMgmtBytes());
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(16, getProtoBytes());
      }
      if (((bitField0_ & 0x00008000) == 0x00008000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(17, getAuthAlgBytes());
      }
      if (((bitField0_ & 0x00010000) == 0x00010000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(18, getPairwiseBytes());
      }
      if (((bitField0_ & 0x00020000) == 0x00020000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(19, getGroupBytes());
      }
      if (((bitField0_ & 0x20000000) == 0x20000000)) {
        // An enum costs its tag (1 byte for field 20) plus its number as a varint.
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x40000000) == 0x40000000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(21, conflictType_.getNumber());
      }
      if (((bitField0_ & 0x00040000) == 0x00040000)) {
        // Field 31 needs a two-byte tag, so a 3-byte eap value adds 2 + 1 + 3 = 6.
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(31, getEapBytes());
      }
      if (((bitField0_ & 0x00080000) == 0x00080000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(32, getPhase2Bytes());
      }
      if (((bitField0_ & 0x00100000) == 0x00100000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(33, getIdentityBytes());
      }
      if (((bitField0_ & 0x00200000) == 0x00200000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(34, getAnonymousIdentityBytes());
      }
      if (((bitField0_ & 0x00400000) == 0x00400000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(35, getPasswordBytes());
      }
      if (((bitField0_ & 0x00800000) == 0x00800000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(36, getClientCertBytes());
      }
      if (((bitField0_ & 0x01000000) == 0x01000000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(37, getPrivateKeyBytes());
      }
      if (((bitField0_ & 0x02000000) == 0x02000000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(38, getCaCertBytes());
      }
      if (((bitField0_ & 0x04000000) == 0x04000000)) {
        // Two-byte tag, varint length and the raw bytes: 200 bytes add 2 + 2 + 200 = 204, because
        // a length of 200 needs two varint bytes.
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(46, clientCertFile_);
      }
      if (((bitField0_ & 0x08000000) == 0x08000000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(47, privateKeyFile_);
      }
      if (((bitField0_ & 0x10000000) == 0x10000000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(48, caCertFile_);
      }
      // The result is stored so writeTo and later callers reuse it.
      memoizedSerializedSize = size;
      return size;
    }

    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }


    public static com.miui.milk.model.WifiProtos.WifiConfig.Builder newBuilder() { return com.miui.milk.model.WifiProtos.WifiConfig.Builder.create(); }
    public WifiConfig getDefaultInstanceForType() { return defaultInstance; }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the fields the prototype has set, through mergeFrom.
     */
    public static Builder newBuilder(WifiConfig prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * The returned builder starts from this message's present fields; changing it does not affect
     * this message.
     */
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Mutable counterpart of WifiConfig. Each setter and each parsed field sets the same presence
     * bit the message uses, and buildPartial carries values and bits across.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.miui.milk.model.WifiProtos.WifiConfig, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Restores every default value and clears all presence bits, so a later build gives a
       * message equal to the default contents.
       */
      public Builder clear() {
        super.clear();
        guid_ = "";
        luid_ = "";
        ssid_ = "";
        bssid_ = "";
        psk_ = "";
        wepKey0_ = "";
        wepKey1_ = "";
        wepKey2_ = "";
        wepKey3_ = "";
        wepTxKeyIndex_ = 0;
        priority_ = 0;
        scanSsid_ = 0;
        mode_ = 0;
        keyMgmt_ = "";
        proto_ = "";
        authAlg_ = "";
        pairwise_ = "";
        group_ = "";
        actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
        conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
        eap_ = "";
        phase2_ = "";
        identity_ = "";
        anonymousIdentity_ = "";
        password_ = "";
        clientCert_ = "";
        privateKey_ = "";
        caCert_ = "";
        clientCertFile_ = com.google.protobuf.ByteString.EMPTY;
        privateKeyFile_ = com.google.protobuf.ByteString.EMPTY;
        caCertFile_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = 0;
        return this;
      }

      public WifiConfig getDefaultInstanceForType() {
        return WifiConfig.getDefaultInstance();
      }

      /**
       * Always true because no field is required.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Same as buildPartial plus the initialization check, which never fails for this type.
       */
      public WifiConfig build() {
        WifiConfig result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public Builder clone() {
        // Copies through buildPartial and mergeFrom, so only fields with a presence bit are
        // carried into the clone.
        return create().mergeFrom(buildPartial());
      }

      @java.lang.Override
      public com.miui.milk.model.WifiProtos.WifiConfig buildPartial() {
        // The private constructor only records the builder; every field is copied below.
        com.miui.milk.model.WifiProtos.WifiConfig result = new com.miui.milk.model.WifiProtos.WifiConfig(this);
        int from_bitField0_ = bitField0_;
        // Builder and message use identical bit positions, so each bit copies straight across;
        // unset fields still carry their default values.
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // The value is shared, not copied; it is a String or ByteString, and both are immutable.
        result.guid_ = guid_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.luid_ = luid_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.ssid_ = ssid_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.bssid_ = bssid_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.psk_ = psk_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.wepKey0_ = wepKey0_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.wepKey1_ = wepKey1_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.wepKey2_ = wepKey2_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.wepKey3_ = wepKey3_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000200;
        }
        result.wepTxKeyIndex_ = wepTxKeyIndex_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000400;
        }
        result.priority_ = priority_;
        if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
          to_bitField0_ |= 0x00000800;
        }
        result.scanSsid_ = scanSsid_;
        if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
          to_bitField0_ |= 0x00001000;
        }
        result.mode_ = mode_;
        if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
          to_bitField0_ |= 0x00002000;
        }
        result.keyMgmt_ = keyMgmt_;
        if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
          to_bitField0_ |= 0x00004000;
        }
        result.proto_ = proto_;
        if (((from_bitField0_ & 0x00008000) == 0x00008000)) {
          to_bitField0_ |= 0x00008000;
        }
        result.authAlg_ = authAlg_;
        if (((from_bitField0_ & 0x00010000) == 0x00010000)) {
          to_bitField0_ |= 0x00010000;
        }
        result.pairwise_ = pairwise_;
        if (((from_bitField0_ & 0x00020000) == 0x00020000)) {
          to_bitField0_ |= 0x00020000;
        }
        result.group_ = group_;
        if (((from_bitField0_ & 0x00040000) == 0x00040000)) {
          to_bitField0_ |= 0x00040000;
        }
        result.eap_ = eap_;
        if (((from_bitField0_ & 0x00080000) == 0x00080000)) {
          to_bitField0_ |= 0x00080000;
        }
        result.phase2_ = phase2_;
        if (((from_bitField0_ & 0x00100000) == 0x00100000)) {
          to_bitField0_ |= 0x00100000;
        }
        result.identity_ = identity_;
        if (((from_bitField0_ & 0x00200000) == 0x00200000)) {
          to_bitField0_ |= 0x00200000;
        }
        result.anonymousIdentity_ = anonymousIdentity_;
        if (((from_bitField0_ & 0x00400000) == 0x00400000)) {
          to_bitField0_ |= 0x00400000;
        }
        result.password_ = password_;
        if (((from_bitField0_ & 0x00800000) == 0x00800000)) {
          to_bitField0_ |= 0x00800000;
        }
        result.clientCert_ = clientCert_;
        if (((from_bitField0_ & 0x01000000) == 0x01000000)) {
          to_bitField0_ |= 0x01000000;
        }
        result.privateKey_ = privateKey_;
        if (((from_bitField0_ & 0x02000000) == 0x02000000)) {
          to_bitField0_ |= 0x02000000;
        }
        result.caCert_ = caCert_;
        if (((from_bitField0_ & 0x04000000) == 0x04000000)) {
          to_bitField0_ |= 0x04000000;
        }
        result.clientCertFile_ = clientCertFile_;
        if (((from_bitField0_ & 0x08000000) == 0x08000000)) {
          to_bitField0_ |= 0x08000000;
        }
        result.privateKeyFile_ = privateKeyFile_;
        if (((from_bitField0_ & 0x10000000) == 0x10000000)) {
          to_bitField0_ |= 0x10000000;
        }
        result.caCertFile_ = caCertFile_;
        // The two enum bits are copied last, though their fields are declared earlier in the
        // message.
        if (((from_bitField0_ & 0x20000000) == 0x20000000)) {
          to_bitField0_ |= 0x20000000;
        }
        result.actionType_ = actionType_;
        if (((from_bitField0_ & 0x40000000) == 0x40000000)) {
          to_bitField0_ |= 0x40000000;
        }
        result.conflictType_ = conflictType_;
        // With bits 0x1 and 0x4 set, for example, the message reports hasGuid and hasSsid true and
        // every other has method false.
        result.bitField0_ = to_bitField0_;
        return result;
      }

      public Builder mergeFrom(com.miui.milk.model.WifiProtos.WifiConfig other) {
        // Merging the shared empty instance changes nothing, so it returns at once.
        if (other == com.miui.milk.model.WifiProtos.WifiConfig.getDefaultInstance()) return this;
        // Only fields present in other overwrite this builder. With guid "a" set here and other
        // having only ssid, the result keeps guid "a" and takes other's ssid.
        if (other.hasGuid()) {
          // getGuid decodes the other message's bytes to text and may cache the String there; the
          // setter rejects null but never receives it here.
          setGuid(other.getGuid());
        }
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasSsid()) {
          setSsid(other.getSsid());
        }
        if (other.hasBssid()) {
          setBssid(other.getBssid());
        }
        if (other.hasPsk()) {
          setPsk(other.getPsk());
        }
        if (other.hasWepKey0()) {
          setWepKey0(other.getWepKey0());
        }
        if (other.hasWepKey1()) {
          setWepKey1(other.getWepKey1());
        }
        if (other.hasWepKey2()) {
          setWepKey2(other.getWepKey2());
        }
        if (other.hasWepKey3()) {
          setWepKey3(other.getWepKey3());
        }
        if (other.hasWepTxKeyIndex()) {
          // Int fields are copied whenever the bit is set, including an explicit 0.
          setWepTxKeyIndex(other.getWepTxKeyIndex());
        }
        if (other.hasPriority()) {
          setPriority(other.getPriority());
        }
        if (other.hasScanSsid()) {
          setScanSsid(other.getScanSsid());
        }
        if (other.hasMode()) {
          setMode(other.getMode());
        }
        if (other.hasKeyMgmt()) {
          setKeyMgmt(other.getKeyMgmt());
        }
        if (other.hasProto()) {
          setProto(other.getProto());
        }
        if (other.hasAuthAlg()) {
          setAuthAlg(other.getAuthAlg());
        }
        if (other.hasPairwise()) {
          setPairwise(other.getPairwise());
        }
        if (other.hasGroup()) {
          setGroup(other.getGroup());
        }
        if (other.hasEap()) {
          setEap(other.getEap());
        }
        if (other.hasPhase2()) {
          setPhase2(other.getPhase2());
        }
        if (other.hasIdentity()) {
          setIdentity(other.getIdentity());
        }
        if (other.hasAnonymousIdentity()) {
          setAnonymousIdentity(other.getAnonymousIdentity());
        }
        if (other.hasPassword()) {
          setPassword(other.getPassword());
        }
        if (other.hasClientCert()) {
          setClientCert(other.getClientCert());
        }
        if (other.hasPrivateKey()) {
          setPrivateKey(other.getPrivateKey());
        }
        if (other.hasCaCert()) {
          setCaCert(other.getCaCert());
        }
        if (other.hasClientCertFile()) {
          // Bytes fields are copied as the same ByteString.
          setClientCertFile(other.getClientCertFile());
        }
        if (other.hasPrivateKeyFile()) {
          setPrivateKeyFile(other.getPrivateKeyFile());
        }
        if (other.hasCaCertFile()) {
          setCaCertFile(other.getCaCertFile());
        }
        if (other.hasActionType()) {
          // Enum fields are copied by constant, setting the same high bit.
          setActionType(other.getActionType());
        }
        if (other.hasConflictType()) {
          setConflictType(other.getConflictType());
        }
        return this;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Reads one tag per iteration until end of input or an end-group tag.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // A tag of 0 marks the end of the stream.
            case 0:
              return this;
            default: {
              // Tags not listed are skipped; a false result marks an end-group tag and ends this
              // message.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                return this;
              }
              break;
            }
            // If field 1 appears twice, the later value replaces the earlier one, as for every
            // non-repeated field here.
            case 10: {
              // The bit is set before reading, so if readBytes throws, the bit is already on while
              // the field keeps its previous value; the exception propagates and leaves the
              // builder partly updated.
              bitField0_ |= 0x00000001;
              // The raw bytes are stored without a UTF-8 check; decoding happens later in the
              // message's getter.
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
              ssid_ = input.readBytes();

              break;
            }
            case 34: {
              bitField0_ |= 0x00000008;
              bssid_ = input.readBytes();

              break;
            }
            case 42: {
              bitField0_ |= 0x00000010;
              psk_ = input.readBytes();

              break;
            }
            case 50: {
              bitField0_ |= 0x00000020;
              wepKey0_ = input.readBytes();

              break;
            }
            case 58: {
              bitField0_ |= 0x00000040;
              wepKey1_ = input.readBytes();

              break;
            }
            case 66: {
              bitField0_ |= 0x00000080;
              wepKey2_ = input.readBytes();

              break;
            }
            case 74: {
              bitField0_ |= 0x00000100;
              wepKey3_ = input.readBytes();

              break;
            }
            // Tag 80 is field 10 with varint wire type.
            case 80: {
              bitField0_ |= 0x00000200;
              // Reads a varint and truncates it to int.
              wepTxKeyIndex_ = input.readInt32();

              break;
            }
            case 88: {
              bitField0_ |= 0x00000400;
              priority_ = input.readInt32();

              break;
            }
            case 96: {
              bitField0_ |= 0x00000800;
              scanSsid_ = input.readInt32();

              break;
            }
            case 104: {
              bitField0_ |= 0x00001000;
              mode_ = input.readInt32();

              break;
            }
            // Tag 122 is field 15, the highest field with a one-byte tag.
            case 122: {
              bitField0_ |= 0x00002000;
              keyMgmt_ = input.readBytes();

              break;
            }
            // Tag 130 is field 16, the first field whose tag takes two bytes.
            case 130: {
              bitField0_ |= 0x00004000;
              proto_ = input.readBytes();

              break;
            }
            case 138: {
              bitField0_ |= 0x00008000;
              authAlg_ = input.readBytes();

              break;
            }
            case 146: {
              bitField0_ |= 0x00010000;
              pairwise_ = input.readBytes();

              break;
            }
            case 154: {
              bitField0_ |= 0x00020000;
              group_ = input.readBytes();

              break;
            }
            // Tag 160 is field 20 as a varint.
            case 160: {
              int rawValue = input.readEnum();
              // The number is mapped to a constant; a null result means the number has no matching
              // constant.
              com.miui.milk.model.CommonProtos.ActionType value = com.miui.milk.model.CommonProtos.ActionType.valueOf(rawValue);
              // For a null result the value is dropped: the bit stays clear and any earlier
              // actionType_ is kept.
              if (value != null) {
                bitField0_ |= 0x20000000;
                actionType_ = value;
              }

              break;
            }
            // Tag 168 is field 21; an unmatched number is dropped the same way as for field 20.
            case 168: {
              int rawValue = input.readEnum();
              com.miui.milk.model.CommonProtos.ConflictType value = com.miui.milk.model.CommonProtos.ConflictType.valueOf(rawValue);
              if (value != null) {
                bitField0_ |= 0x40000000;
                conflictType_ = value;
              }

              break;
            }
            // Tag 250 is field 31, length-delimited.
            case 250: {
              bitField0_ |= 0x00040000;
              eap_ = input.readBytes();

              break;
            }
            case 258: {
              bitField0_ |= 0x00080000;
              phase2_ = input.readBytes();

              break;
            }
            case 266: {
              bitField0_ |= 0x00100000;
              identity_ = input.readBytes();

              break;
            }
            case 274: {
              bitField0_ |= 0x00200000;
              anonymousIdentity_ = input.readBytes();

              break;
            }
            case 282: {
              bitField0_ |= 0x00400000;
              password_ = input.readBytes();

              break;
            }
            case 290: {
              bitField0_ |= 0x00800000;
              clientCert_ = input.readBytes();

              break;
            }
            case 298: {
              bitField0_ |= 0x01000000;
              privateKey_ = input.readBytes();

              break;
            }
            case 306: {
              bitField0_ |= 0x02000000;
              caCert_ = input.readBytes();

              break;
            }
            // Tag 370 is field 46. Bytes fields are stored as the ByteString read, with no
            // conversion.
            case 370: {
              bitField0_ |= 0x04000000;
              clientCertFile_ = input.readBytes();

              break;
            }
            case 378: {
              bitField0_ |= 0x08000000;
              privateKeyFile_ = input.readBytes();

              break;
            }
            case 386: {
              bitField0_ |= 0x10000000;
              caCertFile_ = input.readBytes();

              break;
            }
          }
        }
      }

      /**
       * The bits share positions with the message's bitField0_, so buildPartial can copy them one
       * for one.
       */
      private int bitField0_;

      // optional string guid = 1;
      private java.lang.Object guid_ = "";
      /**
       * Stores the String directly; it is encoded to bytes only when the built message is written.
       */
      public Builder setGuid(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // The bit is set only after the null check, so a rejected null leaves the builder unchanged.
  bitField0_ |= 0x00000001;
        guid_ = value;

        return this;
      }

      // optional string luid = 2;
      private java.lang.Object luid_ = "";
      public Builder setLuid(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        luid_ = value;

        return this;
      }

      // optional string ssid = 3;
      private java.lang.Object ssid_ = "";
      public Builder setSsid(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        ssid_ = value;

        return this;
      }

      // optional string bssid = 4;
      private java.lang.Object bssid_ = "";
      public Builder setBssid(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        bssid_ = value;

        return this;
      }

      // optional string psk = 5;
      private java.lang.Object psk_ = "";
      public Builder setPsk(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        psk_ = value;

        return this;
      }

      // optional string wep_key0 = 6;
      private java.lang.Object wepKey0_ = "";
      public Builder setWepKey0(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        wepKey0_ = value;

        return this;
      }

      // optional string wep_key1 = 7;
      private java.lang.Object wepKey1_ = "";
      public Builder setWepKey1(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        wepKey1_ = value;

        return this;
      }

      // optional string wep_key2 = 8;
      private java.lang.Object wepKey2_ = "";
      public Builder setWepKey2(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        wepKey2_ = value;

        return this;
      }

      // optional string wep_key3 = 9;
      private java.lang.Object wepKey3_ = "";
      public Builder setWepKey3(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        wepKey3_ = value;

        return this;
      }

      // optional int32 wep_tx_key_index = 10;
      private int wepTxKeyIndex_ ;
      /**
       * Int setters accept any value, including negative ones, which cost 10 bytes when written.
       */
      public Builder setWepTxKeyIndex(int value) {
        bitField0_ |= 0x00000200;
        wepTxKeyIndex_ = value;

        return this;
      }

      // optional int32 priority = 11;
      private int priority_ ;
      public Builder setPriority(int value) {
        bitField0_ |= 0x00000400;
        priority_ = value;

        return this;
      }

      // optional int32 scan_ssid = 12;
      private int scanSsid_ ;
      public Builder setScanSsid(int value) {
        bitField0_ |= 0x00000800;
        scanSsid_ = value;

        return this;
      }

      // optional int32 mode = 13;
      private int mode_ ;
      public Builder setMode(int value) {
        bitField0_ |= 0x00001000;
        mode_ = value;

        return this;
      }

      // optional string key_mgmt = 15;
      private java.lang.Object keyMgmt_ = "";
      public Builder setKeyMgmt(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00002000;
        keyMgmt_ = value;

        return this;
      }

      // optional string proto = 16;
      private java.lang.Object proto_ = "";
      public Builder setProto(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00004000;
        proto_ = value;

        return this;
      }

      // optional string auth_alg = 17;
      private java.lang.Object authAlg_ = "";
      public Builder setAuthAlg(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00008000;
        authAlg_ = value;

        return this;
      }

      // optional string pairwise = 18;
      private java.lang.Object pairwise_ = "";
      public Builder setPairwise(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00010000;
        pairwise_ = value;

        return this;
      }

      // optional string group = 19;
      private java.lang.Object group_ = "";
      public Builder setGroup(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00020000;
        group_ = value;

        return this;
      }

      // optional ActionType action_type = 20;
      private com.miui.milk.model.CommonProtos.ActionType actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
      /**
       * Enum setters reject null, so actionType_ always holds a constant.
       */
      public Builder setActionType(com.miui.milk.model.CommonProtos.ActionType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x20000000;
        actionType_ = value;

        return this;
      }

      // optional ConflictType conflict_type = 21;
      private com.miui.milk.model.CommonProtos.ConflictType conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
      /**
       * Rejects null like the other setters; otherwise sets bit 0x40000000 and the value.
       */
      public Builder setConflictType(com.miui.milk.model.CommonProtos.ConflictType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x40000000;
        conflictType_ = value;

        return this;
      }

      // optional string eap = 31;
      private java.lang.Object eap_ = "";
      public Builder setEap(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00040000;
        eap_ = value;

        return this;
      }

      // optional string phase2 = 32;
      private java.lang.Object phase2_ = "";
      public Builder setPhase2(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00080000;
        phase2_ = value;

        return this;
      }

      // optional string identity = 33;
      private java.lang.Object identity_ = "";
      public Builder setIdentity(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00100000;
        identity_ = value;

        return this;
      }

      // optional string anonymous_identity = 34;
      private java.lang.Object anonymousIdentity_ = "";
      public Builder setAnonymousIdentity(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00200000;
        anonymousIdentity_ = value;

        return this;
      }

      // optional string password = 35;
      private java.lang.Object password_ = "";
      public Builder setPassword(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00400000;
        password_ = value;

        return this;
      }

      // optional string client_cert = 36;
      private java.lang.Object clientCert_ = "";
      public Builder setClientCert(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00800000;
        clientCert_ = value;

        return this;
      }

      // optional string private_key = 37;
      private java.lang.Object privateKey_ = "";
      public Builder setPrivateKey(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x01000000;
        privateKey_ = value;

        return this;
      }

      // optional string ca_cert = 38;
      private java.lang.Object caCert_ = "";
      public Builder setCaCert(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x02000000;
        caCert_ = value;

        return this;
      }

      // optional bytes client_cert_file = 46;
      private com.google.protobuf.ByteString clientCertFile_ = com.google.protobuf.ByteString.EMPTY;
      /**
       * The ByteString is kept as given; it is immutable, so later changes by the caller are
       * impossible.
       */
      public Builder setClientCertFile(com.google.protobuf.ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x04000000;
        clientCertFile_ = value;

        return this;
      }

      // optional bytes private_key_file = 47;
      private com.google.protobuf.ByteString privateKeyFile_ = com.google.protobuf.ByteString.EMPTY;
      public Builder setPrivateKeyFile(com.google.protobuf.ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x08000000;
        privateKeyFile_ = value;

        return this;
      }

      // optional bytes ca_cert_file = 48;
      private com.google.protobuf.ByteString caCertFile_ = com.google.protobuf.ByteString.EMPTY;
      public Builder setCaCertFile(com.google.protobuf.ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x10000000;
        caCertFile_ = value;

        return this;
      }
    }

    static {
      // Builds the default instance without a builder and fills in its default field values.
      defaultInstance = new WifiConfig(true);
      defaultInstance.initFields();
    }
  }


}
