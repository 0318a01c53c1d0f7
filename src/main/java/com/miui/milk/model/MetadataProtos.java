/*
 * Defines three Protocol Buffers lite messages plus an enum, used as a request and answer pair:
 * Metadata carries a repeated ResourceType list, repeated Container messages and an optional
 * int64. Each Container holds repeated Resource messages, each with an int32 type, an int64 count
 * and an int64 date. Every message is immutable once built: a Builder collects values,
 * buildPartial freezes its lists and hands them to a new message, and mergeFrom either copies
 * another message or reads wire tags from a CodedInputStream. Presence of optional fields, and in
 * builders ownership of lists, is tracked with bits in bitField0_. Sizes are computed once and
 * cached, and writeTo relies on that cache being filled first.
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
 * Protocol buffer lite messages for the cloud summary: the client lists the resource types it
 * asks for, and the server answers with containers (1: account data, 2: data of one SIM number),
 * each holding a count and last backup date per resource type.
 */
public final class MetadataProtos {
  /**
   * Holder for the nested types only; the private constructor keeps it from being created.
   */
  private MetadataProtos() {
  }

  /**
   * Wire numbers run from 1 to 5, while the first constructor argument runs from 0 to 4; only the
   * second is kept, so getNumber on CONTACT returns 1, not 0.
   */
  public enum ResourceType
      implements com.google.protobuf.Internal.EnumLite {
    CONTACT(0, 1),
    CALLLOG(1, 2),
    SMS(2, 3),
    WIFI(3, 4),
    NOTE(4, 5),
    ;

    /**
     * Delegates to valueOf, so a number outside 1 to 5 yields null here as well.
     */
    private static com.google.protobuf.Internal.EnumLiteMap<ResourceType>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ResourceType>() {
            public ResourceType findValueByNumber(int number) {
              return ResourceType.valueOf(number);
            }
          };

    public final int getNumber() { return value; }

    /**
     * Returns null for any number without a constant, for example 0 or 6; the Metadata parser
     * relies on this to drop such values instead of failing.
     */
    public static ResourceType valueOf(int value) {
      switch (value) {
        case 1: return CONTACT;
        case 2: return CALLLOG;
        case 3: return SMS;
        case 4: return WIFI;
        case 5: return NOTE;
        default: return null;
      }
    }

    private final int value;

    /**
     * Only value is stored, so nothing about the enum depends on the index argument.
     */
    private ResourceType(int index, int value) {
      this.value = value;
    }
  }

  /**
   * Field 1 lists the requested resource types, field 2 the containers the server returns and field 3 the date of the last backup.
   */
  public static final class Metadata extends GeneratedMessageLite {
    /**
     * -1 means not yet checked; with no required fields the first check stores 1 and every later
     * call returns true from the cache.
     */
    private byte memoizedIsInitialized = -1;
    private Metadata(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance; its fields stay null until initFields runs in the static
     * block.
     */
    private Metadata(boolean noInit) {}

    private static final Metadata defaultInstance;
    public static Metadata getDefaultInstance() {
      return defaultInstance;
    }

    public Metadata getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * In the built message only bit 0x1 is used, marking lastDate_ as present; the lists carry no
     * presence bit and are simply empty when absent.
     */
    private int bitField0_;
    /**
     * After build this is either a shared immutable empty list or an unmodifiable list handed over
     * by the builder, so callers cannot change it through getRequestList.
     */
    private List<ResourceType> request_;
    public List<ResourceType> getRequestList() {
      return request_;
    }
    public int getRequestCount() {
      return request_.size();
    }
    public ResourceType getRequest(int index) {
      return request_.get(index);
    }

    private List<Container> container_;
    public List<Container> getContainerList() {
      return container_;
    }
    public int getContainerCount() {
      return container_.size();
    }
    public Container getContainer(int index) {
      return container_.get(index);
    }

    /**
     * Stays 0 when absent; hasLastDate is the only way to tell an explicit 0 from a missing value.
     */
    private long lastDate_;
    public boolean hasLastDate() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public long getLastDate() {
      return lastDate_;
    }

    /**
     * Runs only for the default instance; messages from buildPartial get every field from the
     * builder instead.
     */
    private void initFields() {
      request_ = java.util.Collections.emptyList();
      container_ = java.util.Collections.emptyList();
      lastDate_ = 0L;
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * getSerializedSize runs first so the sizes of this message and of each nested Container are
     * cached before writeMessage writes their length prefixes. Each request is written as its own
     * tag 8 entry, so [CONTACT, SMS] becomes tag 8 value 1 followed by tag 8 value 3.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      for (int i = 0; i < request_.size(); i++) {
        output.writeEnum(1, request_.get(i).getNumber());
      }
      for (int i = 0; i < container_.size(); i++) {
        output.writeMessage(2, container_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt64(3, lastDate_);
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Cached with -1 as the not-yet-computed mark, which holds because fields do not change after
     * build. Example: one CONTACT request and lastDate 5 give computeEnumSize(1,1) = 2 (one tag
     * byte, one varint byte) plus computeInt64Size(3,5) = 2, so 4.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < request_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(1, request_.get(i).getNumber());
      }
      for (int i = 0; i < container_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, container_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(3, lastDate_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Hands Java serialization to the superclass, which replaces the message with its serialized
     * form.
     */
    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Metadata prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * In the builder, bitField0_ has different meanings: 0x1 marks lastDate_ as set, while 0x2 and
     * 0x4 mark request_ and container_ as private ArrayLists this builder may change in place.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<Metadata, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Lists go back to the shared immutable empty list and their ownership bits are cleared, so
       * the next add makes a fresh copy instead of writing into that shared list.
       */
      public Builder clear() {
        super.clear();
        request_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        container_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        lastDate_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      /**
       * Goes through buildPartial, which freezes the lists and clears their ownership bits, so
       * both this builder and the clone copy before their next add and never change each other's
       * data.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Metadata getDefaultInstanceForType() {
        return Metadata.getDefaultInstance();
      }

      /**
       * isInitialized is always true for this type, so build never throws here and gives the same
       * result as buildPartial.
       */
      public Metadata build() {
        Metadata result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Each owned list is wrapped unmodifiable and its ownership bit cleared before the message
       * takes it, so a later add on this builder copies first and the built message never changes.
       * Only the presence bit 0x1 goes to the result; list ownership bits stay behind.
       */
      public Metadata buildPartial() {
        Metadata result = new Metadata(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          request_ = java.util.Collections.unmodifiableList(request_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.request_ = request_;
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          container_ = java.util.Collections.unmodifiableList(container_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.container_ = container_;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.lastDate_ = lastDate_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Identity check against the default instance skips empty merges. When this builder's list
       * is empty it adopts the other message's list without copying and marks it as not owned, so
       * a later add copies it; otherwise entries are appended. lastDate_ is overwritten only when
       * the other message has it.
       */
      public Builder mergeFrom(Metadata other) {
        if (other == Metadata.getDefaultInstance()) return this;
        if (!other.request_.isEmpty()) {
          if (request_.isEmpty()) {
            request_ = other.request_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureRequestIsMutable();
            request_.addAll(other.request_);
          }

        }
        if (!other.container_.isEmpty()) {
          if (container_.isEmpty()) {
            container_ = other.container_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureContainerIsMutable();
            container_.addAll(other.container_);
          }

        }
        if (other.hasLastDate()) {
          setLastDate(other.getLastDate());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Each tag is the field number shifted left by three, combined with the wire type: 8 is
       * field 1 as varint, 18 field 2 length-delimited, 24 field 3 varint. Tag 0 means end of
       * input. Any other tag is skipped by parseUnknownField, and a false result (an end-group
       * tag) also ends the loop.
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
                case 8: {
                  // An enum number without a constant, for example 7, makes valueOf return null
                  // and is dropped without adding anything.
                  int rawValue = input.readEnum();
                  ResourceType value = ResourceType.valueOf(rawValue);
                  if (value != null) {
                    addRequest(value);
                  }
                  break;
                }
                case 18: {
                  Container.Builder subBuilder = Container.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  // buildPartial suffices because a Container has no required fields, so build
                  // would give the same result.
                  addContainer(subBuilder.buildPartial());
                  break;
                }
                case 24: {
                  // If the tag repeats, the last value read wins and the presence bit stays set.
                  bitField0_ |= 0x00000001;
                  lastDate_ = input.readInt64();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private List<ResourceType> request_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write: the first change after creation, clear, merge or buildPartial copies into a
       * new ArrayList and sets bit 0x2, so later adds write in place.
       */
      private void ensureRequestIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          request_ = new ArrayList<ResourceType>(request_);
          bitField0_ |= 0x00000002;
         }
      }
      /**
       * Callers get a read-only view and must use addRequest to change the list.
       */
      public List<ResourceType> getRequestList() {
        return java.util.Collections.unmodifiableList(request_);
      }
      public int getRequestCount() {
        return request_.size();
      }
      public ResourceType getRequest(int index) {
        return request_.get(index);
      }
      /**
       * null is rejected, so the list never holds a null entry and writeTo can call getNumber on
       * every element.
       */
      public Builder addRequest(ResourceType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRequestIsMutable();
        request_.add(value);

        return this;
      }

      private List<Container> container_ = java.util.Collections.emptyList();
      private void ensureContainerIsMutable() {
        if (!((bitField0_ & 0x00000004) == 0x00000004)) {
          container_ = new ArrayList<Container>(container_);
          bitField0_ |= 0x00000004;
         }
      }
      public List<Container> getContainerList() {
        return java.util.Collections.unmodifiableList(container_);
      }
      public int getContainerCount() {
        return container_.size();
      }
      public Container getContainer(int index) {
        return container_.get(index);
      }
      public Builder addContainer(Container value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureContainerIsMutable();
        container_.add(value);

        return this;
      }
      /**
       * Calls build on the given builder, which freezes that builder's lists as well; changes made
       * to it afterwards do not reach the added Container.
       */
      public Builder addContainer(
          Container.Builder builderForValue) {
        ensureContainerIsMutable();
        container_.add(builderForValue.build());

        return this;
      }

      private long lastDate_ = 0L;
      public boolean hasLastDate() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public long getLastDate() {
        return lastDate_;
      }
      /**
       * Sets the presence bit even for 0, so 0 is then written as field 3.
       */
      public Builder setLastDate(long value) {
        lastDate_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

    }

    static {
      // getDefaultInstance always returns this one object, which every mergeFrom compares by
      // identity.
      defaultInstance = new Metadata(true);
      defaultInstance.initFields();
    }
  }

  /**
   * One summary group: its type, resource id (the number id for type 2), name and resources.
   */
  public static final class Container extends GeneratedMessageLite {
    private byte memoizedIsInitialized = -1;
    private Container(Builder builder) {
      super(builder);
    }
    private Container(boolean noInit) {}

    private static final Container defaultInstance;
    public static Container getDefaultInstance() {
      return defaultInstance;
    }

    public Container getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Bit 0x1 marks type_, 0x2 resourceId_ and 0x4 name_ as present.
     */
    private int bitField0_;
    private int type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getType() {
      return type_;
    }

    /**
     * Holds a String or a ByteString: parsing stores raw bytes, and the two accessors below
     * convert lazily and cache whichever form they produce.
     */
    private Object resourceId_;
    public boolean hasResourceId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Decodes the bytes as UTF-8 and caches the String only when the bytes are valid UTF-8;
     * invalid bytes stay as the ByteString, so they are decoded again on every call and written
     * back unchanged.
     */
    public String getResourceId() {
      Object ref = resourceId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          resourceId_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a cached String once and caches the bytes in its place, so writeTo and
     * getSerializedSize share one encoding; a later getResourceId decodes again.
     */
    private ByteString getResourceIdBytes() {
      Object ref = resourceId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        resourceId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private Object name_;
    public boolean hasName() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Same lazy conversion as getResourceId: String cached only for valid UTF-8 bytes.
     */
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

    private List<Resource> resource_;
    public List<Resource> getResourceList() {
      return resource_;
    }
    public int getResourceCount() {
      return resource_.size();
    }
    public Resource getResource(int index) {
      return resource_.get(index);
    }

    /**
     * Defaults for the default instance: type 0, empty strings and an empty list, none of them
     * marked present.
     */
    private void initFields() {
      type_ = 0;
      resourceId_ = "";
      name_ = "";
      resource_ = java.util.Collections.emptyList();
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Fields go out in number order 1 to 4; both string fields are written from their byte form,
     * which may replace a cached String.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, type_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getResourceIdBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getNameBytes());
      }
      for (int i = 0; i < resource_.size(); i++) {
        output.writeMessage(4, resource_.get(i));
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: type 2 and resource id "ab" give computeInt32Size(1,2) = 2 plus computeBytesSize(2,
     * two bytes) = 1 tag + 1 length + 2 = 4, so 6. Under Protocol Buffers a negative type takes
     * ten varint bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(1, type_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getResourceIdBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getNameBytes());
      }
      for (int i = 0; i < resource_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, resource_.get(i));
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Container prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * Bits 0x1, 0x2 and 0x4 mark type, resource id and name as set; 0x8 marks resource_ as a
     * private ArrayList this builder may change in place.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<Container, Builder> {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Clears every set bit and the list ownership bit, returning the builder to the default
       * state.
       */
      public Builder clear() {
        super.clear();
        type_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        resourceId_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        name_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        resource_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Container getDefaultInstanceForType() {
        return Container.getDefaultInstance();
      }

      public Container build() {
        Container result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Presence bits 0x1 to 0x4 are copied to the result, while the ownership bit 0x8 only
       * decides whether the list must be frozen; it is cleared so a later add on this builder
       * copies first.
       */
      public Container buildPartial() {
        Container result = new Container(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.resourceId_ = resourceId_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.name_ = name_;
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          resource_ = java.util.Collections.unmodifiableList(resource_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.resource_ = resource_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Scalars are overwritten only when present in the other message, so a builder with type 1
       * merged with one of type 2 ends with 2; resources are appended, or the other list is
       * adopted when this one is empty.
       */
      public Builder mergeFrom(Container other) {
        if (other == Container.getDefaultInstance()) return this;
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasResourceId()) {
          setResourceId(other.getResourceId());
        }
        if (other.hasName()) {
          setName(other.getName());
        }
        if (!other.resource_.isEmpty()) {
          if (resource_.isEmpty()) {
            resource_ = other.resource_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureResourceIsMutable();
            resource_.addAll(other.resource_);
          }

        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Tags 8, 18, 26 and 34 are fields 1 to 4; 8 is a varint and the others are
       * length-delimited. Unknown tags are skipped and tag 0 ends the loop.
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
                case 8: {
                  bitField0_ |= 0x00000001;
                  type_ = input.readInt32();
                  break;
                }
                case 18: {
                  bitField0_ |= 0x00000002;
                  // Raw bytes are stored as they arrive; conversion to String waits until a getter
                  // asks.
                  resourceId_ = input.readBytes();
                  break;
                }
                case 26: {
                  bitField0_ |= 0x00000004;
                  name_ = input.readBytes();
                  break;
                }
                case 34: {
                  Resource.Builder subBuilder = Resource.newBuilder();
                  input.readMessage(subBuilder, extensionRegistry);
                  addResource(subBuilder.buildPartial());
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private int type_ = 0;
      public boolean hasType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public int getType() {
        return type_;
      }
      public Builder setType(int value) {
        type_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private Object resourceId_ = "";
      public boolean hasResourceId() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Unlike the message getter, this one decodes and caches without checking UTF-8 validity.
       */
      public String getResourceId() {
        Object ref = resourceId_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          resourceId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * null is rejected, so resourceId_ always holds a String or a ByteString.
       */
      public Builder setResourceId(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        resourceId_ = value;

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

      private List<Resource> resource_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write, as for Metadata: copies once into an ArrayList and sets bit 0x8.
       */
      private void ensureResourceIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          resource_ = new ArrayList<Resource>(resource_);
          bitField0_ |= 0x00000008;
         }
      }
      public List<Resource> getResourceList() {
        return java.util.Collections.unmodifiableList(resource_);
      }
      public int getResourceCount() {
        return resource_.size();
      }
      public Resource getResource(int index) {
        return resource_.get(index);
      }
      public Builder addResource(Resource value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureResourceIsMutable();
        resource_.add(value);

        return this;
      }
      /**
       * Calls build on the given builder, freezing its list, so later changes to that builder do
       * not reach this Container.
       */
      public Builder addResource(
          Resource.Builder builderForValue) {
        ensureResourceIsMutable();
        resource_.add(builderForValue.build());

        return this;
      }

    }

    static {
      // The shared default instance that mergeFrom compares by identity.
      defaultInstance = new Container(true);
      defaultInstance.initFields();
    }
  }

  /**
   * The count and last backup date of one resource type.
   */
  public static final class Resource extends GeneratedMessageLite {
    private byte memoizedIsInitialized = -1;
    private Resource(Builder builder) {
      super(builder);
    }
    private Resource(boolean noInit) {}

    private static final Resource defaultInstance;
    public static Resource getDefaultInstance() {
      return defaultInstance;
    }

    public Resource getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Bit 0x1 marks type_, 0x2 counts_ and 0x4 lastDate_ as present; absent fields read as 0.
     */
    private int bitField0_;
    private int type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getType() {
      return type_;
    }

    private long counts_;
    public boolean hasCounts() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public long getCounts() {
      return counts_;
    }

    private long lastDate_;
    public boolean hasLastDate() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public long getLastDate() {
      return lastDate_;
    }

    private void initFields() {
      type_ = 0;
      counts_ = 0L;
      lastDate_ = 0L;
    }
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes only present fields in number order 1 to 3; a field set to 0 is still written.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, type_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt64(2, counts_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt64(3, lastDate_);
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Example: type 1 and counts 300 give computeInt32Size(1,1) = 2 plus computeInt64Size(2,300) =
     * 1 tag + 2 varint bytes (300 is at least 128) = 3, so 5.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(1, type_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(2, counts_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(3, lastDate_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    protected Object writeReplace() throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Resource prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    public static final class Builder extends
        GeneratedMessageLite.Builder<Resource, Builder> {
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
        type_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        counts_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000002);
        lastDate_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Resource getDefaultInstanceForType() {
        return Resource.getDefaultInstance();
      }

      public Resource build() {
        Resource result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * All three presence bits are copied; there are no lists to freeze, so the builder stays
       * usable and unchanged.
       */
      public Resource buildPartial() {
        Resource result = new Resource(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.counts_ = counts_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.lastDate_ = lastDate_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Each present field of the other message overwrites this builder's value; absent ones leave
       * it as it is.
       */
      public Builder mergeFrom(Resource other) {
        if (other == Resource.getDefaultInstance()) return this;
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasCounts()) {
          setCounts(other.getCounts());
        }
        if (other.hasLastDate()) {
          setLastDate(other.getLastDate());
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Tags 8, 16 and 24 are fields 1 to 3, all varints; a repeated tag overwrites the earlier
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
                  if (!parseUnknownField(input, extensionRegistry, tag)) {
                    return this;
                  }
                  break;
                }
                case 8: {
                  bitField0_ |= 0x00000001;
                  type_ = input.readInt32();
                  break;
                }
                case 16: {
                  bitField0_ |= 0x00000002;
                  counts_ = input.readInt64();
                  break;
                }
                case 24: {
                  bitField0_ |= 0x00000004;
                  lastDate_ = input.readInt64();
                  break;
                }
              }
            }
      }

      private int bitField0_;

      private int type_ = 0;
      public boolean hasType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public int getType() {
        return type_;
      }
      public Builder setType(int value) {
        type_ = value;

        bitField0_ |= 0x00000001;
        return this;
      }

      private long counts_ = 0L;
      public boolean hasCounts() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public long getCounts() {
        return counts_;
      }
      /**
       * Sets the presence bit even for 0, so a zero count is still written.
       */
      public Builder setCounts(long value) {
        counts_ = value;

        bitField0_ |= 0x00000002;
        return this;
      }

      private long lastDate_ = 0L;
      public boolean hasLastDate() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public long getLastDate() {
        return lastDate_;
      }
      public Builder setLastDate(long value) {
        lastDate_ = value;

        bitField0_ |= 0x00000004;
        return this;
      }

    }

    static {
      // The shared default instance that mergeFrom compares by identity.
      defaultInstance = new Resource(true);
      defaultInstance.initFields();
    }
  }

}
