/*
 * Defines four protocol-buffer lite messages for a note collection. Notes holds repeated
 * NoteFolder and NoteEntity messages and an optional version, and each NoteEntity holds repeated
 * NoteData messages. Each message is an immutable value produced by its nested Builder, which
 * records set fields in a bit mask that buildPartial turns into the message's own mask. Messages
 * serialize in field-number order through writeTo once getSerializedSize has cached sizes and
 * UTF-8 byte forms. Builders parse wire data in mergeFrom(CodedInputStream) by switching on each
 * tag, and text fields hold either a String or a ByteString, converting lazily between the two.
 */
package com.miui.milk.model;

/**
 * Serves only as a namespace for the nested message classes; the private constructor keeps it from
 * being instantiated.
 */
public final class NoteProtos {
  private NoteProtos() {}
  
  /**
   * Top-level container message: field 1 repeats NoteFolder, field 2 repeats NoteEntity, and field
   * 3 is an optional int32 version. Instances come only from Notes.Builder or from the shared
   * default instance.
   */
  public static final class Notes extends
      com.google.protobuf.GeneratedMessageLite {
    private static final long serialVersionUID = 0L;
    // Use Notes.newBuilder() to construct.
    private Notes(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance; it leaves every field null, so the static initializer
     * must call initFields right after it, or getNoteCount and writeTo would fail on a null list.
     */
    private Notes(boolean noInit) {}
    
    /**
     * Shared empty instance set up in the static block; mergeFrom compares against it by identity
     * so it can skip merges that would add nothing.
     */
    private static final Notes defaultInstance;
    public static Notes getDefaultInstance() {
      return defaultInstance;
    }
    
    /**
     * Only bit 0x1 is used here, and it marks version as set. buildPartial fills this mask from
     * the builder's bit 0x4, because the builder spends its low bits on list ownership.
     */
    private int bitField0_;
    
    private java.util.List<com.miui.milk.model.NoteProtos.NoteFolder> folder_;
    /**
     * Returns the stored list itself rather than a copy. In a built message it is the empty list,
     * an unmodifiable wrapper from buildPartial, or a list adopted from another built message, so
     * callers cannot change the message through it.
     */
    public java.util.List<com.miui.milk.model.NoteProtos.NoteFolder> getFolderList() {
      return folder_;
    }
    
    private java.util.List<com.miui.milk.model.NoteProtos.NoteEntity> note_;
    public java.util.List<com.miui.milk.model.NoteProtos.NoteEntity> getNoteList() {
      return note_;
    }
    /**
     * Reads the size of note_, which initFields or buildPartial has always set to a non-null list
     * by the time any instance is reachable.
     */
    public int getNoteCount() {
      return note_.size();
    }
    
    /**
     * Holds 0 when unset, so only hasVersion can tell an explicit version of 0 apart from an
     * absent one.
     */
    private int version_;
    public boolean hasVersion() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getVersion() {
      return version_;
    }
    
    /**
     * Gives the default instance its empty lists and zero version. Messages from a Builder receive
     * their values in buildPartial instead, so this runs only from the static block.
     */
    private void initFields() {
      folder_ = java.util.Collections.emptyList();
      note_ = java.util.Collections.emptyList();
      version_ = 0;
    }
    /**
     * Caches the result of isInitialized, with -1 meaning not yet checked and 1 meaning true. No
     * field is required, so the first call stores 1 and every call returns true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes folders, then notes, then version, which matches field numbers 1, 2 and 3. Empty
     * lists write nothing, and version is omitted unless its bit is set, even when its value is 0.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Running the size pass first caches this message's size and walks every nested folder and
      // note, so their sizes are cached before writeMessage emits the length prefixes.
      getSerializedSize();
      for (int i = 0; i < folder_.size(); i++) {
        output.writeMessage(1, folder_.get(i));
      }
      for (int i = 0; i < note_.size(); i++) {
        output.writeMessage(2, note_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(3, version_);
      }
    }
    
    /**
     * Cached byte size, or -1 until the first computation. Caching is sound because nothing shown
     * changes a built message's values after buildPartial returns it.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Sums tag plus payload for each present field. A version of 5 adds 2 bytes, one tag byte for
     * field 3 as a varint and one value byte. A version of -1 adds 11 bytes, because a negative
     * int32 is written as a 10-byte varint. Each folder or note adds its tag, a length prefix and
     * its own size.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      for (int i = 0; i < folder_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, folder_.get(i));
      }
      for (int i = 0; i < note_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, note_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(3, version_);
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    protected Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * Each new builder starts with both lists empty and not owned, and with version unset.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Notes getDefaultInstanceForType() { return defaultInstance; }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Returns a builder seeded from this message through mergeFrom; the builder borrows this
     * message's lists until its first add copies them.
     */
    public Builder toBuilder() { return newBuilder(this); }
    /**
     * mergeFrom returns at once for the default instance, so newBuilder(getDefaultInstance())
     * gives a plain empty builder.
     */
    public static Builder newBuilder(com.miui.milk.model.NoteProtos.Notes prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    
    /**
     * Mutable counterpart of Notes. Its bitField0_ uses bit 0x1 and bit 0x2 to record that folder_
     * and note_ are ArrayLists it owns and may change, and bit 0x4 to record that version was set.
     * buildPartial carries only the version bit over into the message.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.miui.milk.model.NoteProtos.Notes, Builder> {
      // Construct using com.miui.milk.model.NoteProtos.Notes.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Drops the list references instead of clearing them in place, because a list may still be
       * held by a message built earlier or borrowed in mergeFrom. Resetting bitField0_ to 0 marks
       * both lists as not owned and version as unset.
       */
      public Builder clear() {
        super.clear();
        folder_ = java.util.Collections.emptyList();
        note_ = java.util.Collections.emptyList();
        version_ = 0;
        bitField0_ = 0;
        return this;
      }

      public Notes getDefaultInstanceForType() {
        return Notes.getDefaultInstance();
      }

      /**
       * No field is required, so this check never blocks build.
       */
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Builds a snapshot and merges it into a fresh builder. buildPartial wraps and releases this
       * builder's lists, so both builders end up sharing unmodifiable lists and each one copies on
       * its next add.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      /**
       * isInitialized on Notes always returns true, so this never throws and gives the same result
       * as buildPartial.
       */
      public com.miui.milk.model.NoteProtos.Notes build() {
        com.miui.milk.model.NoteProtos.Notes result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Moves the builder's current values into a new Notes. Owned lists are wrapped as
       * unmodifiable and their ownership bits dropped. A later addFolder or addNote therefore
       * copies into a new ArrayList instead of altering the list the returned message holds. The
       * builder remains usable after the call.
       */
      public com.miui.milk.model.NoteProtos.Notes buildPartial() {
        com.miui.milk.model.NoteProtos.Notes result = new com.miui.milk.model.NoteProtos.Notes(this);
        // The version check below reads this snapshot, because the list steps change bitField0_
        // itself while they run.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          folder_ = java.util.Collections.unmodifiableList(folder_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.folder_ = folder_;
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          note_ = java.util.Collections.unmodifiableList(note_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.note_ = note_;
        // Builder bit 0x4 (version set) becomes message bit 0x1, the bit that hasVersion and
        // writeTo test. Neither list bit ever reaches the message.
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000001;
        }
        result.version_ = version_;
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      /**
       * Appends other's folders and notes after this builder's own, and replaces version only when
       * other has one set. For example, merging two Notes that each hold 2 notes leaves 4 notes,
       * in this builder's order first.
       */
      public Builder mergeFrom(com.miui.milk.model.NoteProtos.Notes other) {
        if (other == com.miui.milk.model.NoteProtos.Notes.getDefaultInstance()) return this;
        if (!other.folder_.isEmpty()) {
          // When this builder holds no folders, it takes other's list by reference and clears bit
          // 0x1 to mark the list as borrowed. That list came from a built message and is
          // unmodifiable, so the next add copies it first.
          if (folder_.isEmpty()) {
            folder_ = other.folder_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // ensureFolderIsMutable copies a borrowed list into an owned ArrayList before addAll
            // runs, so other's list is never modified.
            ensureFolderIsMutable();
            folder_.addAll(other.folder_);
          }
          
        }
        if (!other.note_.isEmpty()) {
          // Same borrowing rule as for folders, using ownership bit 0x2.
          if (note_.isEmpty()) {
            note_ = other.note_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureNoteIsMutable();
            note_.addAll(other.note_);
          }
          
        }
        // Only a version that other explicitly set overwrites this builder's value; an unset
        // version in other leaves the current one in place.
        if (other.hasVersion()) {
          setVersion(other.getVersion());
        }
        return this;
      }
      
      /**
       * Reads tags until the input ends and dispatches on each one. A tag is the field number
       * shifted left by three, ORed with the wire type. So 10 is field 1 length-delimited, 18 is
       * field 2 length-delimited, and 24 is field 3 as a varint. Repeated messages arrive one per
       * tag and are appended in arrival order, so folders and notes may interleave on the wire.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag yields 0 when the input is exhausted, which ends the merge normally.
            case 0:
              
              return this;
            default: {
              // Tags not listed below go to parseUnknownField, which consumes the field. A false
              // result ends parsing here and keeps everything read so far.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                
                return this;
              }
              break;
            }
            case 10: {
              // Each folder is parsed into its own builder from a length-prefixed slice, which
              // leaves input positioned at the next tag, and is then added in built form.
              com.miui.milk.model.NoteProtos.NoteFolder.Builder subBuilder = com.miui.milk.model.NoteProtos.NoteFolder.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addFolder(subBuilder.buildPartial());
              break;
            }
            case 18: {
              com.miui.milk.model.NoteProtos.NoteEntity.Builder subBuilder = com.miui.milk.model.NoteProtos.NoteEntity.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addNote(subBuilder.buildPartial());
              break;
            }
            case 24: {
              // Sets builder bit 0x4 rather than 0x1, because bits 0x1 and 0x2 track list
              // ownership in this builder. A later tag 24 overwrites an earlier value.
              bitField0_ |= 0x00000004;
              version_ = input.readInt32();
              break;
            }
          }
        }
      }
      
      private int bitField0_;
      
      /**
       * Starts as the shared immutable empty list and is replaced by an owned ArrayList only when
       * something is added.
       */
      private java.util.List<com.miui.milk.model.NoteProtos.NoteFolder> folder_ = java.util.Collections.emptyList();
      /**
       * Copy-on-write guard. If bit 0x1 is clear, folder_ may be the shared empty list or a list
       * held by a built message, so it is copied into a new ArrayList and the bit is set. Once the
       * bit is set, adds go straight to the list.
       */
      private void ensureFolderIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          folder_ = new java.util.ArrayList<com.miui.milk.model.NoteProtos.NoteFolder>(folder_);
          bitField0_ |= 0x00000001;
         }
      }
      /**
       * Returns a read-only view of the current list. A view obtained before ensureFolderIsMutable
       * copies the list keeps showing the old list.
       */
      public java.util.List<com.miui.milk.model.NoteProtos.NoteFolder> getFolderList() {
        return java.util.Collections.unmodifiableList(folder_);
      }
      /**
       * Null is rejected before ensureFolderIsMutable runs, so a failed call leaves the list and
       * its ownership unchanged.
       */
      public Builder addFolder(com.miui.milk.model.NoteProtos.NoteFolder value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFolderIsMutable();
        folder_.add(value);
        
        return this;
      }
      /**
       * Takes ownership of the list first, then lets the base builder's addAll append the elements
       * of values to folder_.
       */
      public Builder addAllFolder(
          java.lang.Iterable<? extends com.miui.milk.model.NoteProtos.NoteFolder> values) {
        ensureFolderIsMutable();
        super.addAll(values, folder_);
        return this;
      }
      
      /**
       * Uses the same ownership scheme as folder_, guarded by bit 0x2 instead of 0x1.
       */
      private java.util.List<com.miui.milk.model.NoteProtos.NoteEntity> note_ = java.util.Collections.emptyList();
      private void ensureNoteIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          note_ = new java.util.ArrayList<com.miui.milk.model.NoteProtos.NoteEntity>(note_);
          bitField0_ |= 0x00000002;
         }
      }
      public java.util.List<com.miui.milk.model.NoteProtos.NoteEntity> getNoteList() {
        return java.util.Collections.unmodifiableList(note_);
      }
      public Builder addNote(com.miui.milk.model.NoteProtos.NoteEntity value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureNoteIsMutable();
        note_.add(value);
        
        return this;
      }
      public Builder addAllNote(
          java.lang.Iterable<? extends com.miui.milk.model.NoteProtos.NoteEntity> values) {
        ensureNoteIsMutable();
        super.addAll(values, note_);
        return this;
      }
      
      /**
       * Defaults to 0; only bit 0x4 tells an explicit 0 apart from unset.
       */
      private int version_ ;
      /**
       * Sets bit 0x4 for any value, including 0, and buildPartial maps that bit to the message's
       * bit 0x1.
       */
      public Builder setVersion(int value) {
        bitField0_ |= 0x00000004;
        version_ = value;
        
        return this;
      }
    }
    
    static {
      // The default instance must exist before getDefaultInstance or any mergeFrom(other) is used.
      // initFields fills its fields because the noInit constructor leaves them null.
      defaultInstance = new Notes(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Folder record with text fields guid, luid, snippet and subject, int64 fields alertDate,
   * createdDate and modifiedDate, int32 bgColorId, the hasAttachment flag, and two enums at field
   * numbers 20 and 21. Every field is optional and has no lists, so message and builder use the
   * same presence bits.
   */
  public static final class NoteFolder extends
      com.google.protobuf.GeneratedMessageLite {
    private static final long serialVersionUID = 0L;
    // Use NoteFolder.newBuilder() to construct.
    private NoteFolder(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance, whose fields initFields fills right afterwards in the
     * static block.
     */
    private NoteFolder(boolean noInit) {}
    
    private static final NoteFolder defaultInstance;
    public static NoteFolder getDefaultInstance() {
      return defaultInstance;
    }
    
    /**
     * Bits 0x1 through 0x400 mark guid, luid, alertDate, bgColorId, createdDate, modifiedDate,
     * hasAttachment, snippet, subject, actionType and conflictType, in that order. The builder
     * uses the identical layout.
     */
    private int bitField0_;
    
    /**
     * Holds a String or a ByteString. After parsing it holds a ByteString, after setGuid a String,
     * and getGuid and getGuidBytes swap the cached form in place.
     */
    private Object guid_;
    public boolean hasGuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Decodes a ByteString as UTF-8 and caches the resulting String only when the bytes are valid
     * UTF-8. For invalid bytes it returns the decoded text but keeps the original bytes, so
     * serializing again writes those bytes back unchanged.
     */
    public String getGuid() {
      Object ref = guid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          guid_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a String to UTF-8 once and stores the ByteString in its place, so getSerializedSize
     * and writeTo measure and write the same bytes. A later getGuid decodes it back to a String.
     */
    private com.google.protobuf.ByteString getGuidBytes() {
      Object ref = guid_;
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
    
    /**
     * Stored and converted exactly like guid_, with presence bit 0x2.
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
      Object ref = luid_;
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
    
    /**
     * Raw int64 as read or set; 0 is also the unset default, so check hasAlertDate before trusting
     * a 0.
     */
    private long alertDate_;
    public boolean hasAlertDate() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public long getAlertDate() {
      return alertDate_;
    }
    
    private int bgColorId_;
    public boolean hasBgColorId() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getBgColorId() {
      return bgColorId_;
    }
    
    private long createdDate_;
    public boolean hasCreatedDate() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public long getCreatedDate() {
      return createdDate_;
    }
    
    private long modifiedDate_;
    public boolean hasModifiedDate() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public long getModifiedDate() {
      return modifiedDate_;
    }
    
    /**
     * Presence of this flag is queried through hasHasAttachment, while getHasAttachment returns
     * the value, which is false when unset.
     */
    private boolean hasAttachment_;
    public boolean hasHasAttachment() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public boolean getHasAttachment() {
      return hasAttachment_;
    }
    
    /**
     * Stored and converted like guid_; presence bit 0x80.
     */
    private Object snippet_;
    public boolean hasSnippet() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getSnippet() {
      Object ref = snippet_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          snippet_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getSnippetBytes() {
      Object ref = snippet_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        snippet_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    /**
     * Stored and converted like guid_; presence bit 0x100.
     */
    private Object subject_;
    public boolean hasSubject() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public String getSubject() {
      Object ref = subject_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          subject_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getSubjectBytes() {
      Object ref = subject_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        subject_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    /**
     * Enum from CommonProtos, written as field 20 using its getNumber value. It defaults to
     * ActionType.UNDEFINE, so only hasActionType shows whether it was actually set.
     */
    private com.miui.milk.model.CommonProtos.ActionType actionType_;
    public boolean hasActionType() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    public com.miui.milk.model.CommonProtos.ActionType getActionType() {
      return actionType_;
    }
    
    /**
     * Written as field 21 under presence bit 0x400; defaults to ConflictType.UNKNOWN.
     */
    private com.miui.milk.model.CommonProtos.ConflictType conflictType_;
    public boolean hasConflictType() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    public com.miui.milk.model.CommonProtos.ConflictType getConflictType() {
      return conflictType_;
    }
    
    /**
     * Default values for the default instance: empty strings, zeros, false, ActionType.UNDEFINE
     * and ConflictType.UNKNOWN. The builder's field initializers and clear use the same values, so
     * an unset field reads the same through either object.
     */
    private void initFields() {
      guid_ = "";
      luid_ = "";
      alertDate_ = 0L;
      bgColorId_ = 0;
      createdDate_ = 0L;
      modifiedDate_ = 0L;
      hasAttachment_ = false;
      snippet_ = "";
      subject_ = "";
      actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
      conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
    }
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes each set field in ascending field number and skips unset ones. Presence comes from
     * the bit, not the value, so a subject explicitly set to an empty string is still written.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // The size pass runs first. It caches the size and converts each set text field to the
      // ByteString that the writes below reuse.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt64(3, alertDate_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt32(4, bgColorId_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt64(5, createdDate_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt64(6, modifiedDate_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBool(7, hasAttachment_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getSnippetBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(9, getSubjectBytes());
      }
      // Enums go out as their numeric value under field 20 or 21. Each of these tags takes two
      // bytes, because 20 shifted left by three is 160, which is above 127.
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeEnum(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeEnum(21, conflictType_.getNumber());
      }
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: a folder with only guid set to a 36-byte string costs 1 tag byte, 1 length byte and
     * 36 payload bytes, 38 in all. Also setting actionType with number 1 adds 2 tag bytes and 1
     * value byte, giving 41.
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
          .computeInt64Size(3, alertDate_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(4, bgColorId_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(5, createdDate_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(6, modifiedDate_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(7, hasAttachment_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getSnippetBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(9, getSubjectBytes());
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
    
    protected Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * A fresh builder with every field at its default and all presence bits clear.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public NoteFolder getDefaultInstanceForType() { return defaultInstance; }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(com.miui.milk.model.NoteProtos.NoteFolder prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Seeds a new builder with this message's set fields; unset fields in this message stay at
     * their defaults in the builder.
     */
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Mutable counterpart of NoteFolder with the same eleven presence bits as the message. Setters
     * reject null for text and enum values, and they set the bit even when the value equals the
     * default.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.miui.milk.model.NoteProtos.NoteFolder, Builder> {
      // Construct using com.miui.milk.model.NoteProtos.NoteFolder.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Restores every field to the value initFields gives the default instance and clears all
       * presence bits.
       */
      public Builder clear() {
        super.clear();
        guid_ = "";
        luid_ = "";
        alertDate_ = 0L;
        bgColorId_ = 0;
        createdDate_ = 0L;
        modifiedDate_ = 0L;
        hasAttachment_ = false;
        snippet_ = "";
        subject_ = "";
        actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
        conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
        bitField0_ = 0;
        return this;
      }

      public NoteFolder getDefaultInstanceForType() {
        return NoteFolder.getDefaultInstance();
      }

      /**
       * No field is required, so build never fails this check.
       */
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Copies through a built snapshot. All fields are immutable values, so the two builders
       * share nothing that either can change.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      /**
       * Never throws, because NoteFolder.isInitialized always returns true.
       */
      public com.miui.milk.model.NoteProtos.NoteFolder build() {
        com.miui.milk.model.NoteProtos.NoteFolder result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies each field reference and rebuilds the mask one bit at a time. The bit positions
       * match, so to_bitField0_ ends equal to bitField0_. Text passes through in whatever form the
       * builder holds, String or ByteString, and the builder stays usable.
       */
      public com.miui.milk.model.NoteProtos.NoteFolder buildPartial() {
        com.miui.milk.model.NoteProtos.NoteFolder result = new com.miui.milk.model.NoteProtos.NoteFolder(this);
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
        result.alertDate_ = alertDate_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.bgColorId_ = bgColorId_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.createdDate_ = createdDate_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.modifiedDate_ = modifiedDate_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.hasAttachment_ = hasAttachment_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.snippet_ = snippet_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.subject_ = subject_;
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
       * Overwrites each field that other has set and leaves the rest alone. Text goes through
       * other's getters, which decode a ByteString to a String before the setter stores it.
       */
      public Builder mergeFrom(com.miui.milk.model.NoteProtos.NoteFolder other) {
        if (other == com.miui.milk.model.NoteProtos.NoteFolder.getDefaultInstance()) return this;
        if (other.hasGuid()) {
          setGuid(other.getGuid());
        }
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasAlertDate()) {
          setAlertDate(other.getAlertDate());
        }
        if (other.hasBgColorId()) {
          setBgColorId(other.getBgColorId());
        }
        if (other.hasCreatedDate()) {
          setCreatedDate(other.getCreatedDate());
        }
        if (other.hasModifiedDate()) {
          setModifiedDate(other.getModifiedDate());
        }
        if (other.hasHasAttachment()) {
          setHasAttachment(other.getHasAttachment());
        }
        if (other.hasSnippet()) {
          setSnippet(other.getSnippet());
        }
        if (other.hasSubject()) {
          setSubject(other.getSubject());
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
       * Tags 10 to 74 carry fields 1 to 9, with text as length-delimited (wire type 2) and numbers
       * and the flag as varints. Tags 160 and 168 carry fields 20 and 21 as varint enums. Text
       * stays a raw ByteString until first read, and a repeated tag overwrites the earlier value.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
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
            case 24: {
              bitField0_ |= 0x00000004;
              alertDate_ = input.readInt64();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              bgColorId_ = input.readInt32();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              createdDate_ = input.readInt64();
              break;
            }
            case 48: {
              bitField0_ |= 0x00000020;
              modifiedDate_ = input.readInt64();
              break;
            }
            case 56: {
              bitField0_ |= 0x00000040;
              hasAttachment_ = input.readBool();
              break;
            }
            case 66: {
              bitField0_ |= 0x00000080;
              snippet_ = input.readBytes();
              break;
            }
            case 74: {
              bitField0_ |= 0x00000100;
              subject_ = input.readBytes();
              break;
            }
            case 160: {
              // When ActionType.valueOf returns null for the number, the field and its bit stay as
              // they were and the number is discarded rather than kept among unknown fields.
              int rawValue = input.readEnum();
              com.miui.milk.model.CommonProtos.ActionType value = com.miui.milk.model.CommonProtos.ActionType.valueOf(rawValue);
              if (value != null) {
                bitField0_ |= 0x00000200;
                actionType_ = value;
              }
              break;
            }
            case 168: {
              // Same handling as field 20: an unmapped number leaves conflictType_ and bit 0x400
              // unchanged.
              int rawValue = input.readEnum();
              com.miui.milk.model.CommonProtos.ConflictType value = com.miui.milk.model.CommonProtos.ConflictType.valueOf(rawValue);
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
       * Same bit layout as NoteFolder.bitField0_, so buildPartial needs no remapping.
       */
      private int bitField0_;
      
      private Object guid_ = "";
      /**
       * Throws NullPointerException for null before touching any state; otherwise stores the
       * String and sets bit 0x1, even for an empty string.
       */
      public Builder setGuid(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        guid_ = value;
        
        return this;
      }
      
      private Object luid_ = "";
      /**
       * Converts a parsed ByteString to a String and caches it whatever the bytes are, so after
       * this call the builder holds the decoded String instead of the original ByteString.
       */
      public String getLuid() {
        Object ref = luid_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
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
  bitField0_ |= 0x00000002;
        luid_ = value;
        
        return this;
      }
      
      private long alertDate_ ;
      /**
       * Numeric setters accept any value, including 0, and always set the bit, so an explicitly
       * set 0 is serialized.
       */
      public Builder setAlertDate(long value) {
        bitField0_ |= 0x00000004;
        alertDate_ = value;
        
        return this;
      }
      
      private int bgColorId_ ;
      public Builder setBgColorId(int value) {
        bitField0_ |= 0x00000008;
        bgColorId_ = value;
        
        return this;
      }
      
      private long createdDate_ ;
      public Builder setCreatedDate(long value) {
        bitField0_ |= 0x00000010;
        createdDate_ = value;
        
        return this;
      }
      
      private long modifiedDate_ ;
      public Builder setModifiedDate(long value) {
        bitField0_ |= 0x00000020;
        modifiedDate_ = value;
        
        return this;
      }
      
      private boolean hasAttachment_ ;
      public Builder setHasAttachment(boolean value) {
        bitField0_ |= 0x00000040;
        hasAttachment_ = value;
        
        return this;
      }
      
      private Object snippet_ = "";
      public Builder setSnippet(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        snippet_ = value;
        
        return this;
      }
      
      private Object subject_ = "";
      public Builder setSubject(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        subject_ = value;
        
        return this;
      }
      
      /**
       * Defaults to ActionType.UNDEFINE, matching the message default, while bit 0x200 stays clear
       * until setActionType or parsing sets it.
       */
      private com.miui.milk.model.CommonProtos.ActionType actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
      public Builder setActionType(com.miui.milk.model.CommonProtos.ActionType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000200;
        actionType_ = value;
        
        return this;
      }
      
      private com.miui.milk.model.CommonProtos.ConflictType conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
      public Builder setConflictType(com.miui.milk.model.CommonProtos.ConflictType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000400;
        conflictType_ = value;
        
        return this;
      }
    }
    
    static {
      // Creates the shared default NoteFolder and fills its defaults before any caller can reach
      // it.
      defaultInstance = new NoteFolder(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Note record. Fields 1 to 8 are the same guid, luid, date, color, flag and snippet fields as in
   * NoteFolder, followed by repeated NoteData at field 9, folderTitle at 10, folderType at 11,
   * stickDate at 12, and the two enums at 20 and 21. The builder reserves an extra mask bit for
   * owning the data list, so the builder and message masks differ from folderTitle onward.
   */
  public static final class NoteEntity extends
      com.google.protobuf.GeneratedMessageLite {
    private static final long serialVersionUID = 0L;
    // Use NoteEntity.newBuilder() to construct.
    private NoteEntity(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance; the static block calls initFields on it immediately.
     */
    private NoteEntity(boolean noInit) {}
    
    private static final NoteEntity defaultInstance;
    public static NoteEntity getDefaultInstance() {
      return defaultInstance;
    }
    
    /**
     * Message bits 0x1 to 0x80 match the builder. After them come folderTitle 0x100, folderType
     * 0x200, stickDate 0x400, actionType 0x800 and conflictType 0x1000. data_ has no presence bit,
     * and an empty list stands for absent.
     */
    private int bitField0_;
    
    private Object guid_;
    public boolean hasGuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Decodes and caches like NoteFolder.getGuid: the String replaces the bytes only when they are
     * valid UTF-8.
     */
    public String getGuid() {
      Object ref = guid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          guid_ = s;
        }
        return s;
      }
    }
    /**
     * Caches the UTF-8 encoding so the size pass and writeTo use one ByteString.
     */
    private com.google.protobuf.ByteString getGuidBytes() {
      Object ref = guid_;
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
    
    private Object luid_;
    public boolean hasLuid() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getLuid() {
      Object ref = luid_;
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
      Object ref = luid_;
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
    
    private long alertDate_;
    public boolean hasAlertDate() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public long getAlertDate() {
      return alertDate_;
    }
    
    private int bgColorId_;
    public boolean hasBgColorId() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getBgColorId() {
      return bgColorId_;
    }
    
    private long createdDate_;
    public boolean hasCreatedDate() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public long getCreatedDate() {
      return createdDate_;
    }
    
    private long modifiedDate_;
    public boolean hasModifiedDate() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public long getModifiedDate() {
      return modifiedDate_;
    }
    
    private boolean hasAttachment_;
    public boolean hasHasAttachment() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public boolean getHasAttachment() {
      return hasAttachment_;
    }
    
    private Object snippet_;
    public boolean hasSnippet() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getSnippet() {
      Object ref = snippet_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          snippet_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getSnippetBytes() {
      Object ref = snippet_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        snippet_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    /**
     * Never null in a built message. It is the empty list or an unmodifiable list from
     * buildPartial or from a borrowed message, and getDataList returns it directly.
     */
    private java.util.List<com.miui.milk.model.NoteProtos.NoteData> data_;
    public java.util.List<com.miui.milk.model.NoteProtos.NoteData> getDataList() {
      return data_;
    }
    
    /**
     * Stored and converted like guid_, under message bit 0x100, which is builder bit 0x200.
     */
    private Object folderTitle_;
    public boolean hasFolderTitle() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public String getFolderTitle() {
      Object ref = folderTitle_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          folderTitle_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getFolderTitleBytes() {
      Object ref = folderTitle_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        folderTitle_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    /**
     * Plain int32 under message bit 0x200, which is builder bit 0x400; 0 when unset.
     */
    private int folderType_;
    public boolean hasFolderType() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    public int getFolderType() {
      return folderType_;
    }
    
    /**
     * int64 under message bit 0x400, which is builder bit 0x800; 0 when unset.
     */
    private long stickDate_;
    public boolean hasStickDate() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    public long getStickDate() {
      return stickDate_;
    }
    
    private com.miui.milk.model.CommonProtos.ActionType actionType_;
    public boolean hasActionType() {
      return ((bitField0_ & 0x00000800) == 0x00000800);
    }
    public com.miui.milk.model.CommonProtos.ActionType getActionType() {
      return actionType_;
    }
    
    private com.miui.milk.model.CommonProtos.ConflictType conflictType_;
    public boolean hasConflictType() {
      return ((bitField0_ & 0x00001000) == 0x00001000);
    }
    public com.miui.milk.model.CommonProtos.ConflictType getConflictType() {
      return conflictType_;
    }
    
    /**
     * Defaults for the default instance, including an empty data list, so getDataList on it
     * returns an empty list rather than null.
     */
    private void initFields() {
      guid_ = "";
      luid_ = "";
      alertDate_ = 0L;
      bgColorId_ = 0;
      createdDate_ = 0L;
      modifiedDate_ = 0L;
      hasAttachment_ = false;
      snippet_ = "";
      data_ = java.util.Collections.emptyList();
      folderTitle_ = "";
      folderType_ = 0;
      stickDate_ = 0L;
      actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
      conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
    }
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes set fields in ascending field number, skipping unset ones; the repeated data entries
     * go out between snippet (8) and folderTitle (10).
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getGuidBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLuidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt64(3, alertDate_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt32(4, bgColorId_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt64(5, createdDate_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt64(6, modifiedDate_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBool(7, hasAttachment_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getSnippetBytes());
      }
      // Each NoteData is written as tag 74, then its length, then its bytes, in list order.
      for (int i = 0; i < data_.size(); i++) {
        output.writeMessage(9, data_.get(i));
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(10, getFolderTitleBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeInt32(11, folderType_);
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeInt64(12, stickDate_);
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        output.writeEnum(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        output.writeEnum(21, conflictType_.getNumber());
      }
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: one data item whose own size is 20 bytes costs 1 tag byte, 1 length byte and 20
     * bytes, 22 in all. A stickDate explicitly set to 0 adds 2 more (tag 96 fits in one byte and 0
     * is one varint byte), for 24.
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
          .computeInt64Size(3, alertDate_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(4, bgColorId_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(5, createdDate_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(6, modifiedDate_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(7, hasAttachment_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getSnippetBytes());
      }
      for (int i = 0; i < data_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(9, data_.get(i));
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(10, getFolderTitleBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(11, folderType_);
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(12, stickDate_);
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(20, actionType_.getNumber());
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(21, conflictType_.getNumber());
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    protected Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public NoteEntity getDefaultInstanceForType() { return defaultInstance; }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(com.miui.milk.model.NoteProtos.NoteEntity prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Mutable counterpart of NoteEntity. Its bitField0_ uses 0x1 to 0x80 for the first eight
     * fields, 0x100 for ownership of data_, then 0x200 to 0x2000 for folderTitle, folderType,
     * stickDate, actionType and conflictType. The setters, the parse cases and buildPartial all
     * follow this layout, so adding a field means updating all three.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.miui.milk.model.NoteProtos.NoteEntity, Builder> {
      // Construct using com.miui.milk.model.NoteProtos.NoteEntity.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Drops data_ by reference rather than clearing it, because it may be shared with a built
       * message, and clears every bit including list ownership.
       */
      public Builder clear() {
        super.clear();
        guid_ = "";
        luid_ = "";
        alertDate_ = 0L;
        bgColorId_ = 0;
        createdDate_ = 0L;
        modifiedDate_ = 0L;
        hasAttachment_ = false;
        snippet_ = "";
        data_ = java.util.Collections.emptyList();
        folderTitle_ = "";
        folderType_ = 0;
        stickDate_ = 0L;
        actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
        conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
        bitField0_ = 0;
        return this;
      }

      public NoteEntity getDefaultInstanceForType() {
        return NoteEntity.getDefaultInstance();
      }

      public final boolean isInitialized() {
        return true;
      }
      
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      /**
       * Never throws, because NoteEntity.isInitialized always returns true.
       */
      public com.miui.milk.model.NoteProtos.NoteEntity build() {
        com.miui.milk.model.NoteProtos.NoteEntity result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Example: after setFolderTitle and one addData, bitField0_ is 0x300. data_ is wrapped and
       * bit 0x100 cleared, then 0x200 becomes message bit 0x100. The result reports hasFolderTitle
       * true with one data entry.
       */
      public com.miui.milk.model.NoteProtos.NoteEntity buildPartial() {
        com.miui.milk.model.NoteProtos.NoteEntity result = new com.miui.milk.model.NoteProtos.NoteEntity(this);
        // The snapshot is taken before the data_ step clears bit 0x100 in bitField0_, and every
        // presence check below reads the snapshot.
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
        result.alertDate_ = alertDate_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.bgColorId_ = bgColorId_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.createdDate_ = createdDate_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.modifiedDate_ = modifiedDate_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.hasAttachment_ = hasAttachment_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.snippet_ = snippet_;
        // The builder's bit 0x100 marks data_ as mutable, so the later presence bits shift down by one in the message.
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
          // The message receives the list read-only, and dropping ownership makes the next addData
          // copy it, so the message's data cannot change afterwards.
          data_ = java.util.Collections.unmodifiableList(data_);
          bitField0_ = (bitField0_ & ~0x00000100);
        }
        result.data_ = data_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000100;
        }
        result.folderTitle_ = folderTitle_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000200;
        }
        result.folderType_ = folderType_;
        if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
          to_bitField0_ |= 0x00000400;
        }
        result.stickDate_ = stickDate_;
        if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
          to_bitField0_ |= 0x00000800;
        }
        result.actionType_ = actionType_;
        if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
          to_bitField0_ |= 0x00001000;
        }
        result.conflictType_ = conflictType_;
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      /**
       * Scalar and text fields overwrite when set in other. Data entries are appended after this
       * builder's own, borrowing other's list by reference when this builder's list is empty.
       */
      public Builder mergeFrom(com.miui.milk.model.NoteProtos.NoteEntity other) {
        if (other == com.miui.milk.model.NoteProtos.NoteEntity.getDefaultInstance()) return this;
        if (other.hasGuid()) {
          setGuid(other.getGuid());
        }
        if (other.hasLuid()) {
          setLuid(other.getLuid());
        }
        if (other.hasAlertDate()) {
          setAlertDate(other.getAlertDate());
        }
        if (other.hasBgColorId()) {
          setBgColorId(other.getBgColorId());
        }
        if (other.hasCreatedDate()) {
          setCreatedDate(other.getCreatedDate());
        }
        if (other.hasModifiedDate()) {
          setModifiedDate(other.getModifiedDate());
        }
        if (other.hasHasAttachment()) {
          setHasAttachment(other.getHasAttachment());
        }
        if (other.hasSnippet()) {
          setSnippet(other.getSnippet());
        }
        if (!other.data_.isEmpty()) {
          if (data_.isEmpty()) {
            // Clearing bit 0x100 marks the borrowed unmodifiable list as not owned, so
            // ensureDataIsMutable copies it before any append.
            data_ = other.data_;
            bitField0_ = (bitField0_ & ~0x00000100);
          } else {
            // Copies a borrowed list into an owned ArrayList before appending, leaving other's
            // list untouched.
            ensureDataIsMutable();
            data_.addAll(other.data_);
          }
          
        }
        if (other.hasFolderTitle()) {
          setFolderTitle(other.getFolderTitle());
        }
        if (other.hasFolderType()) {
          setFolderType(other.getFolderType());
        }
        if (other.hasStickDate()) {
          setStickDate(other.getStickDate());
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
       * Each tag 74 parses one NoteData from its length-prefixed slice and appends it. Tags 82, 88
       * and 96 set builder bits 0x200, 0x400 and 0x800, which buildPartial shifts down to the
       * message layout.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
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
            case 24: {
              bitField0_ |= 0x00000004;
              alertDate_ = input.readInt64();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              bgColorId_ = input.readInt32();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              createdDate_ = input.readInt64();
              break;
            }
            case 48: {
              bitField0_ |= 0x00000020;
              modifiedDate_ = input.readInt64();
              break;
            }
            case 56: {
              bitField0_ |= 0x00000040;
              hasAttachment_ = input.readBool();
              break;
            }
            case 66: {
              bitField0_ |= 0x00000080;
              snippet_ = input.readBytes();
              break;
            }
            case 74: {
              // A fresh sub-builder for each entry, so entries parsed from successive tag-74
              // fields stay independent.
              com.miui.milk.model.NoteProtos.NoteData.Builder subBuilder = com.miui.milk.model.NoteProtos.NoteData.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addData(subBuilder.buildPartial());
              break;
            }
            case 82: {
              bitField0_ |= 0x00000200;
              folderTitle_ = input.readBytes();
              break;
            }
            case 88: {
              bitField0_ |= 0x00000400;
              folderType_ = input.readInt32();
              break;
            }
            case 96: {
              bitField0_ |= 0x00000800;
              stickDate_ = input.readInt64();
              break;
            }
            case 160: {
              // An unmapped number is dropped as in NoteFolder, while a mapped value sets builder
              // bit 0x1000, which becomes message bit 0x800.
              int rawValue = input.readEnum();
              com.miui.milk.model.CommonProtos.ActionType value = com.miui.milk.model.CommonProtos.ActionType.valueOf(rawValue);
              if (value != null) {
                bitField0_ |= 0x00001000;
                actionType_ = value;
              }
              break;
            }
            case 168: {
              int rawValue = input.readEnum();
              com.miui.milk.model.CommonProtos.ConflictType value = com.miui.milk.model.CommonProtos.ConflictType.valueOf(rawValue);
              if (value != null) {
                bitField0_ |= 0x00002000;
                conflictType_ = value;
              }
              break;
            }
          }
        }
      }
      
      private int bitField0_;
      
      private Object guid_ = "";
      public Builder setGuid(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        guid_ = value;
        
        return this;
      }
      
      private Object luid_ = "";
      /**
       * Replaces a parsed ByteString with its decoded String whatever the bytes are, so
       * buildPartial afterwards passes the String form on.
       */
      public String getLuid() {
        Object ref = luid_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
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
  bitField0_ |= 0x00000002;
        luid_ = value;
        
        return this;
      }
      
      private long alertDate_ ;
      public Builder setAlertDate(long value) {
        bitField0_ |= 0x00000004;
        alertDate_ = value;
        
        return this;
      }
      
      private int bgColorId_ ;
      public Builder setBgColorId(int value) {
        bitField0_ |= 0x00000008;
        bgColorId_ = value;
        
        return this;
      }
      
      private long createdDate_ ;
      public Builder setCreatedDate(long value) {
        bitField0_ |= 0x00000010;
        createdDate_ = value;
        
        return this;
      }
      
      private long modifiedDate_ ;
      public Builder setModifiedDate(long value) {
        bitField0_ |= 0x00000020;
        modifiedDate_ = value;
        
        return this;
      }
      
      private boolean hasAttachment_ ;
      public Builder setHasAttachment(boolean value) {
        bitField0_ |= 0x00000040;
        hasAttachment_ = value;
        
        return this;
      }
      
      private Object snippet_ = "";
      public Builder setSnippet(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        snippet_ = value;
        
        return this;
      }
      
      /**
       * Uses the same copy-on-write scheme as the lists in Notes.Builder, guarded by bit 0x100.
       */
      private java.util.List<com.miui.milk.model.NoteProtos.NoteData> data_ = java.util.Collections.emptyList();
      /**
       * If bit 0x100 is clear, data_ may be the shared empty list or a built message's list, so it
       * is copied into a new ArrayList and the bit is set.
       */
      private void ensureDataIsMutable() {
        if (!((bitField0_ & 0x00000100) == 0x00000100)) {
          data_ = new java.util.ArrayList<com.miui.milk.model.NoteProtos.NoteData>(data_);
          bitField0_ |= 0x00000100;
         }
      }
      /**
       * Null is rejected before ownership is taken, so a failed call changes nothing.
       */
      public Builder addData(com.miui.milk.model.NoteProtos.NoteData value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDataIsMutable();
        data_.add(value);
        
        return this;
      }
      /**
       * Builds builderForValue at call time and appends that immutable result, so later changes to
       * builderForValue do not affect the added entry.
       */
      public Builder addData(
          com.miui.milk.model.NoteProtos.NoteData.Builder builderForValue) {
        ensureDataIsMutable();
        data_.add(builderForValue.build());
        
        return this;
      }
      /**
       * Replaces the list rather than clearing it, because it may be shared with a built message,
       * and clears bit 0x100 so the next add allocates a fresh ArrayList.
       */
      public Builder clearData() {
        data_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000100);
        
        return this;
      }
      
      private Object folderTitle_ = "";
      public Builder setFolderTitle(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000200;
        folderTitle_ = value;
        
        return this;
      }
      
      private int folderType_ ;
      /**
       * Builder bit 0x400 here corresponds to message bit 0x200, which hasFolderType tests.
       */
      public Builder setFolderType(int value) {
        bitField0_ |= 0x00000400;
        folderType_ = value;
        
        return this;
      }
      
      private long stickDate_ ;
      /**
       * Builder bit 0x800 becomes message bit 0x400, which hasStickDate tests.
       */
      public Builder setStickDate(long value) {
        bitField0_ |= 0x00000800;
        stickDate_ = value;
        
        return this;
      }
      
      private com.miui.milk.model.CommonProtos.ActionType actionType_ = com.miui.milk.model.CommonProtos.ActionType.UNDEFINE;
      public Builder setActionType(com.miui.milk.model.CommonProtos.ActionType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00001000;
        actionType_ = value;
        
        return this;
      }
      
      private com.miui.milk.model.CommonProtos.ConflictType conflictType_ = com.miui.milk.model.CommonProtos.ConflictType.UNKNOWN;
      /**
       * Builder bit 0x2000 becomes message bit 0x1000, which hasConflictType tests.
       */
      public Builder setConflictType(com.miui.milk.model.CommonProtos.ConflictType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00002000;
        conflictType_ = value;
        
        return this;
      }
    }
    
    static {
      // Creates the shared default NoteEntity, with an empty data list, before any caller can
      // reach it.
      defaultInstance = new NoteEntity(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Data item carried inside NoteEntity. Its text fields are mimeType, content, data3, data4 and
   * data5, and its int64 fields are createdDate, modifiedDate, data1 and data2, at field numbers 1
   * to 9. It has no lists or enums, so builder and message share the same nine presence bits.
   */
  public static final class NoteData extends
      com.google.protobuf.GeneratedMessageLite {
    private static final long serialVersionUID = 0L;
    // Use NoteData.newBuilder() to construct.
    private NoteData(Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance, which initFields fills in the static block.
     */
    private NoteData(boolean noInit) {}
    
    private static final NoteData defaultInstance;
    public static NoteData getDefaultInstance() {
      return defaultInstance;
    }
    
    /**
     * Bits 0x1 through 0x100 mark the nine fields in field-number order.
     */
    private int bitField0_;
    
    /**
     * Holds a String or a ByteString and converts lazily, with the same UTF-8 caching rule as
     * NoteFolder.guid_.
     */
    private Object mimeType_;
    public boolean hasMimeType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getMimeType() {
      Object ref = mimeType_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          mimeType_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getMimeTypeBytes() {
      Object ref = mimeType_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        mimeType_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    private long createdDate_;
    public boolean hasCreatedDate() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public long getCreatedDate() {
      return createdDate_;
    }
    
    private long modifiedDate_;
    public boolean hasModifiedDate() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public long getModifiedDate() {
      return modifiedDate_;
    }
    
    /**
     * Stored and converted like mimeType_, under bit 0x8.
     */
    private Object content_;
    public boolean hasContent() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public String getContent() {
      Object ref = content_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          content_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getContentBytes() {
      Object ref = content_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        content_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    /**
     * int64 under bit 0x10; 0 when unset, so check hasData1.
     */
    private long data1_;
    public boolean hasData1() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public long getData1() {
      return data1_;
    }
    
    private long data2_;
    public boolean hasData2() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public long getData2() {
      return data2_;
    }
    
    private Object data3_;
    public boolean hasData3() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public String getData3() {
      Object ref = data3_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          data3_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getData3Bytes() {
      Object ref = data3_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        data3_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    private Object data4_;
    public boolean hasData4() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getData4() {
      Object ref = data4_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          data4_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getData4Bytes() {
      Object ref = data4_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        data4_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    private Object data5_;
    public boolean hasData5() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public String getData5() {
      Object ref = data5_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          data5_ = s;
        }
        return s;
      }
    }
    private com.google.protobuf.ByteString getData5Bytes() {
      Object ref = data5_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        data5_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    /**
     * Defaults for the default instance: empty strings and zeros for all nine fields.
     */
    private void initFields() {
      mimeType_ = "";
      createdDate_ = 0L;
      modifiedDate_ = 0L;
      content_ = "";
      data1_ = 0L;
      data2_ = 0L;
      data3_ = "";
      data4_ = "";
      data5_ = "";
    }
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes set fields in field order 1 to 9 and skips unset ones, whatever their values.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getMimeTypeBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt64(2, createdDate_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt64(3, modifiedDate_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getContentBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt64(5, data1_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt64(6, data2_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getData3Bytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getData4Bytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(9, getData5Bytes());
      }
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: content of 200 bytes costs 1 tag byte, 2 length bytes (200 needs a two-byte varint)
     * and 200 bytes, 203 in all. A createdDate explicitly set to 0 adds 2 more.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getMimeTypeBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(2, createdDate_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(3, modifiedDate_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getContentBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(5, data1_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(6, data2_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, getData3Bytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getData4Bytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(9, getData5Bytes());
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    protected Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public NoteData getDefaultInstanceForType() { return defaultInstance; }
    public Builder newBuilderForType() { return newBuilder(); }
    public Builder toBuilder() { return newBuilder(this); }
    public static Builder newBuilder(com.miui.milk.model.NoteProtos.NoteData prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    
    /**
     * Mutable counterpart of NoteData. Each setter sets its field's bit, and buildPartial copies
     * the mask bit for bit.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.miui.milk.model.NoteProtos.NoteData, Builder> {
      // Construct using com.miui.milk.model.NoteProtos.NoteData.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets all nine fields to their initFields defaults and clears every presence bit.
       */
      public Builder clear() {
        super.clear();
        mimeType_ = "";
        createdDate_ = 0L;
        modifiedDate_ = 0L;
        content_ = "";
        data1_ = 0L;
        data2_ = 0L;
        data3_ = "";
        data4_ = "";
        data5_ = "";
        bitField0_ = 0;
        return this;
      }

      public NoteData getDefaultInstanceForType() {
        return NoteData.getDefaultInstance();
      }

      public final boolean isInitialized() {
        return true;
      }
      
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      /**
       * Never throws, because NoteData.isInitialized always returns true.
       */
      public com.miui.milk.model.NoteProtos.NoteData build() {
        com.miui.milk.model.NoteProtos.NoteData result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies each field reference and each presence bit unchanged; text keeps whatever String or
       * ByteString form the builder holds.
       */
      public com.miui.milk.model.NoteProtos.NoteData buildPartial() {
        com.miui.milk.model.NoteProtos.NoteData result = new com.miui.milk.model.NoteProtos.NoteData(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.mimeType_ = mimeType_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.createdDate_ = createdDate_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.modifiedDate_ = modifiedDate_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.content_ = content_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.data1_ = data1_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.data2_ = data2_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.data3_ = data3_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.data4_ = data4_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.data5_ = data5_;
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      /**
       * Overwrites each field that other has set and leaves the rest alone.
       */
      public Builder mergeFrom(com.miui.milk.model.NoteProtos.NoteData other) {
        if (other == com.miui.milk.model.NoteProtos.NoteData.getDefaultInstance()) return this;
        if (other.hasMimeType()) {
          setMimeType(other.getMimeType());
        }
        if (other.hasCreatedDate()) {
          setCreatedDate(other.getCreatedDate());
        }
        if (other.hasModifiedDate()) {
          setModifiedDate(other.getModifiedDate());
        }
        if (other.hasContent()) {
          setContent(other.getContent());
        }
        if (other.hasData1()) {
          setData1(other.getData1());
        }
        if (other.hasData2()) {
          setData2(other.getData2());
        }
        if (other.hasData3()) {
          setData3(other.getData3());
        }
        if (other.hasData4()) {
          setData4(other.getData4());
        }
        if (other.hasData5()) {
          setData5(other.getData5());
        }
        return this;
      }
      
      /**
       * Tags 10, 34, 58, 66 and 74 are the length-delimited text fields 1, 4, 7, 8 and 9. Tags 16,
       * 24, 40 and 48 are the int64 fields 2, 3, 5 and 6 as varints. A repeated tag overwrites the
       * earlier value.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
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
              mimeType_ = input.readBytes();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              createdDate_ = input.readInt64();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              modifiedDate_ = input.readInt64();
              break;
            }
            case 34: {
              bitField0_ |= 0x00000008;
              content_ = input.readBytes();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              data1_ = input.readInt64();
              break;
            }
            case 48: {
              bitField0_ |= 0x00000020;
              data2_ = input.readInt64();
              break;
            }
            case 58: {
              bitField0_ |= 0x00000040;
              data3_ = input.readBytes();
              break;
            }
            case 66: {
              bitField0_ |= 0x00000080;
              data4_ = input.readBytes();
              break;
            }
            case 74: {
              bitField0_ |= 0x00000100;
              data5_ = input.readBytes();
              break;
            }
          }
        }
      }
      
      private int bitField0_;
      
      private Object mimeType_ = "";
      public Builder setMimeType(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        mimeType_ = value;
        
        return this;
      }
      
      private long createdDate_ ;
      public Builder setCreatedDate(long value) {
        bitField0_ |= 0x00000002;
        createdDate_ = value;
        
        return this;
      }
      
      private long modifiedDate_ ;
      public Builder setModifiedDate(long value) {
        bitField0_ |= 0x00000004;
        modifiedDate_ = value;
        
        return this;
      }
      
      private Object content_ = "";
      /**
       * Caches the decoded String in place of a parsed ByteString, whatever the bytes are, then
       * returns it.
       */
      public String getContent() {
        Object ref = content_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          content_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setContent(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        content_ = value;
        
        return this;
      }
      
      private long data1_ ;
      /**
       * Accepts any long, including 0, and sets bit 0x10 so the value is serialized.
       */
      public Builder setData1(long value) {
        bitField0_ |= 0x00000010;
        data1_ = value;
        
        return this;
      }
      
      private long data2_ ;
      public Builder setData2(long value) {
        bitField0_ |= 0x00000020;
        data2_ = value;
        
        return this;
      }
      
      private Object data3_ = "";
      public Builder setData3(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        data3_ = value;
        
        return this;
      }
      
      private Object data4_ = "";
      public Builder setData4(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        data4_ = value;
        
        return this;
      }
      
      private Object data5_ = "";
      public Builder setData5(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        data5_ = value;
        
        return this;
      }
    }
    
    static {
      // Creates the shared default NoteData and fills its defaults before any caller can reach it.
      defaultInstance = new NoteData(true);
      defaultInstance.initFields();
    }
  }
}
