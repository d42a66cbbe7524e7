/*
 * Describes one update task as a requery entity: its versions, download source and checksum, byte
 * progress, failure counters, state, messages and timestamps. Each static query attribute pairs a
 * column name with a property object that reads and writes the matching field inherited from
 * BaseOtaTask. $TYPE gathers all of these attributes into the entity type. Every public getter and
 * setter goes through the per-instance $proxy, so reads and writes pass through requery's entity
 * proxy instead of touching the fields. Equality, hash code and string form also come from that
 * proxy.
 */
package com.bb.ota.model;

import io.requery.Persistable;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.QueryAttribute;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.LongProperty;
import io.requery.proxy.Property;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Date;

/**
 * Implementing Persistable lets requery's entity stores accept this class. The static attributes
 * must stay declared above $TYPE, because static fields initialise in textual order and
 * addAttribute would otherwise receive null.
 */
public class OtaTask extends BaseOtaTask implements Persistable {

    /**
     * Update type is the only attribute marked as key, so it is the identity requery uses for this
     * entity, even though it is also marked nullable.
     */
    public static final QueryAttribute<OtaTask, EUpdateType> UPDATE_TYPE =
        new AttributeBuilder<OtaTask, EUpdateType>("updateType", EUpdateType.class)
            .setProperty(new Property<OtaTask, EUpdateType>() {
                @Override
                public EUpdateType get(final OtaTask entity) {
                    return entity.updateType;
                }

                @Override
                public void set(final OtaTask entity, final EUpdateType value) {
                    entity.updateType = value;
                }
            })
            .setPropertyName("updateType")
            .setKey(true)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Received byte count, with its storage column defaulting to "0". The class of long.class plus
     * a LongProperty lets requery read and write it without boxing.
     */
    public static final QueryAttribute<OtaTask, Long> RECEIVED_BYTES =
        new AttributeBuilder<OtaTask, Long>("receivedBytes", long.class)
            .setProperty(new LongProperty<OtaTask>() {
                @Override
                public Long get(final OtaTask entity) {
                    return entity.receivedBytes;
                }

                @Override
                public void set(final OtaTask entity, final Long value) {
                    // A null value leaves the current count unchanged instead of clearing it, so a
                    // missing column value keeps whatever the field already held.
                    if (value != null) {
                        entity.receivedBytes = value;
                    }
                }

                // This is the primitive path used when requery works with the raw long; it must
                // stay in step with get and set above.
                @Override
                public long getLong(final OtaTask entity) {
                    return entity.receivedBytes;
                }

                @Override
                public void setLong(final OtaTask entity, final long value) {
                    entity.receivedBytes = value;
                }
            })
            .setPropertyName("receivedBytes")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setDefaultValue("0")
            .build();

    /**
     * Counter of failed downloads, defaulting to "0" in the column. It is read and written through
     * the primitive int path as well as the boxed one.
     */
    public static final QueryAttribute<OtaTask, Integer> DOWNLOAD_FAILED_COUNT =
        new AttributeBuilder<OtaTask, Integer>("downloadFailedCount", int.class)
            .setProperty(new IntProperty<OtaTask>() {
                @Override
                public Integer get(final OtaTask entity) {
                    return entity.downloadFailedCount;
                }

                @Override
                public void set(final OtaTask entity, final Integer value) {
                    // As with the received byte count, a null value is ignored, so the counter
                    // keeps its previous value.
                    if (value != null) {
                        entity.downloadFailedCount = value;
                    }
                }

                @Override
                public int getInt(final OtaTask entity) {
                    return entity.downloadFailedCount;
                }

                @Override
                public void setInt(final OtaTask entity, final int value) {
                    entity.downloadFailedCount = value;
                }
            })
            .setPropertyName("downloadFailedCount")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setDefaultValue("0")
            .build();

    /**
     * Counter of failed installs, built the same way as the download failure counter, with a
     * default of "0".
     */
    public static final QueryAttribute<OtaTask, Integer> INSTALL_FAILED_COUNT =
        new AttributeBuilder<OtaTask, Integer>("installFailedCount", int.class)
            .setProperty(new IntProperty<OtaTask>() {
                @Override
                public Integer get(final OtaTask entity) {
                    return entity.installFailedCount;
                }

                @Override
                public void set(final OtaTask entity, final Integer value) {
                    // A null value is ignored, so the install counter is never cleared through
                    // this path.
                    if (value != null) {
                        entity.installFailedCount = value;
                    }
                }

                @Override
                public int getInt(final OtaTask entity) {
                    return entity.installFailedCount;
                }

                @Override
                public void setInt(final OtaTask entity, final int value) {
                    entity.installFailedCount = value;
                }
            })
            .setPropertyName("installFailedCount")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setDefaultValue("0")
            .build();

    /**
     * Version string of the software on the device side; it may be null, and the setter stores
     * whatever it is given.
     */
    public static final QueryAttribute<OtaTask, String> CURRENT_VERSION =
        new AttributeBuilder<OtaTask, String>("currentVersion", String.class)
            .setProperty(new Property<OtaTask, String>() {
                @Override
                public String get(final OtaTask entity) {
                    return entity.currentVersion;
                }

                @Override
                public void set(final OtaTask entity, final String value) {
                    entity.currentVersion = value;
                }
            })
            .setPropertyName("currentVersion")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Update identifier string. Unlike the update type, it is not a key, so duplicates are not
     * prevented by this mapping.
     */
    public static final QueryAttribute<OtaTask, String> UPDATE_ID =
        new AttributeBuilder<OtaTask, String>("updateId", String.class)
            .setProperty(new Property<OtaTask, String>() {
                @Override
                public String get(final OtaTask entity) {
                    return entity.updateId;
                }

                @Override
                public void set(final OtaTask entity, final String value) {
                    entity.updateId = value;
                }
            })
            .setPropertyName("updateId")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Version string offered by the update; nullable and not unique.
     */
    public static final QueryAttribute<OtaTask, String> LATEST_VERSION =
        new AttributeBuilder<OtaTask, String>("latestVersion", String.class)
            .setProperty(new Property<OtaTask, String>() {
                @Override
                public String get(final OtaTask entity) {
                    return entity.latestVersion;
                }

                @Override
                public void set(final OtaTask entity, final String value) {
                    entity.latestVersion = value;
                }
            })
            .setPropertyName("latestVersion")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * How the update is to be applied, stored as an EUpdateMethod constant; null is allowed.
     */
    public static final QueryAttribute<OtaTask, EUpdateMethod> UPDATE_METHOD =
        new AttributeBuilder<OtaTask, EUpdateMethod>("updateMethod", EUpdateMethod.class)
            .setProperty(new Property<OtaTask, EUpdateMethod>() {
                @Override
                public EUpdateMethod get(final OtaTask entity) {
                    return entity.updateMethod;
                }

                @Override
                public void set(final OtaTask entity, final EUpdateMethod value) {
                    entity.updateMethod = value;
                }
            })
            .setPropertyName("updateMethod")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Download location for the update package, stored as given with no check of its form.
     */
    public static final QueryAttribute<OtaTask, String> URL =
        new AttributeBuilder<OtaTask, String>("url", String.class)
            .setProperty(new Property<OtaTask, String>() {
                @Override
                public String get(final OtaTask entity) {
                    return entity.url;
                }

                @Override
                public void set(final OtaTask entity, final String value) {
                    entity.url = value;
                }
            })
            .setPropertyName("url")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Checksum string for the package. It is only stored here; no comparison happens in this
     * class.
     */
    public static final QueryAttribute<OtaTask, String> MD5 =
        new AttributeBuilder<OtaTask, String>("md5", String.class)
            .setProperty(new Property<OtaTask, String>() {
                @Override
                public String get(final OtaTask entity) {
                    return entity.md5;
                }

                @Override
                public void set(final OtaTask entity, final String value) {
                    entity.md5 = value;
                }
            })
            .setPropertyName("md5")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Path of the downloaded file on local storage; nullable.
     */
    public static final QueryAttribute<OtaTask, String> LOCAL_FILE_PATH =
        new AttributeBuilder<OtaTask, String>("localFilePath", String.class)
            .setProperty(new Property<OtaTask, String>() {
                @Override
                public String get(final OtaTask entity) {
                    return entity.localFilePath;
                }

                @Override
                public void set(final OtaTask entity, final String value) {
                    entity.localFilePath = value;
                }
            })
            .setPropertyName("localFilePath")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Total package size in bytes, and the only attribute marked non-nullable. Unlike the
     * counters, it sets no column default.
     */
    public static final QueryAttribute<OtaTask, Long> TOTAL_BYTES =
        new AttributeBuilder<OtaTask, Long>("totalBytes", long.class)
            .setProperty(new LongProperty<OtaTask>() {
                @Override
                public Long get(final OtaTask entity) {
                    return entity.totalBytes;
                }

                @Override
                public void set(final OtaTask entity, final Long value) {
                    entity.totalBytes = value;
                }

                @Override
                public long getLong(final OtaTask entity) {
                    return entity.totalBytes;
                }

                @Override
                public void setLong(final OtaTask entity, final long value) {
                    entity.totalBytes = value;
                }
            })
            .setPropertyName("totalBytes")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Update description text stored as a single string column.
     */
    public static final QueryAttribute<OtaTask, String> UPDATE_DESC =
        new AttributeBuilder<OtaTask, String>("updateDesc", String.class)
            .setProperty(new Property<OtaTask, String>() {
                @Override
                public String get(final OtaTask entity) {
                    return entity.updateDesc;
                }

                @Override
                public void set(final OtaTask entity, final String value) {
                    entity.updateDesc = value;
                }
            })
            .setPropertyName("updateDesc")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Current stage of the task as an EUpdateState constant. Callers can use isFinalState on it to
     * tell whether the run has ended.
     */
    public static final QueryAttribute<OtaTask, EUpdateState> STATE =
        new AttributeBuilder<OtaTask, EUpdateState>("state", EUpdateState.class)
            .setProperty(new Property<OtaTask, EUpdateState>() {
                @Override
                public EUpdateState get(final OtaTask entity) {
                    return entity.state;
                }

                @Override
                public void set(final OtaTask entity, final EUpdateState value) {
                    entity.state = value;
                }
            })
            .setPropertyName("state")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Date for the next prompt. It is stored as given, so the same Date object is shared between
     * caller and entity.
     */
    public static final QueryAttribute<OtaTask, Date> NEXT_PROMPT_DATE =
        new AttributeBuilder<OtaTask, Date>("nextPromptDate", Date.class)
            .setProperty(new Property<OtaTask, Date>() {
                @Override
                public Date get(final OtaTask entity) {
                    return entity.nextPromptDate;
                }

                @Override
                public void set(final OtaTask entity, final Date value) {
                    entity.nextPromptDate = value;
                }
            })
            .setPropertyName("nextPromptDate")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Free-form message string for the task; nullable.
     */
    public static final QueryAttribute<OtaTask, String> MESSAGE =
        new AttributeBuilder<OtaTask, String>("message", String.class)
            .setProperty(new Property<OtaTask, String>() {
                @Override
                public String get(final OtaTask entity) {
                    return entity.message;
                }

                @Override
                public void set(final OtaTask entity, final String value) {
                    entity.message = value;
                }
            })
            .setPropertyName("message")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Timestamp of the last change, stored as given; nothing in this class sets it automatically.
     */
    public static final QueryAttribute<OtaTask, Date> LAST_UPDATE =
        new AttributeBuilder<OtaTask, Date>("lastUpdate", Date.class)
            .setProperty(new Property<OtaTask, Date>() {
                @Override
                public Date get(final OtaTask entity) {
                    return entity.lastUpdate;
                }

                @Override
                public void set(final OtaTask entity, final Date value) {
                    entity.lastUpdate = value;
                }
            })
            .setPropertyName("lastUpdate")
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Entity type definition that ties the class, its factory, its proxy lookup and every
     * attribute together. It is marked cacheable, mutable and stateless, and it is not a view.
     */
    public static final Type<OtaTask> $TYPE =
        new TypeBuilder<OtaTask>(OtaTask.class, "OtaTask")
            .setBaseType(BaseOtaTask.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(true)
            .setView(false)
            .setFactory(new Supplier<OtaTask>() {
                // Factory requery calls when it builds a fresh instance, for example when it maps
                // query results.
                @Override
                public OtaTask get() {
                    return new OtaTask();
                }
            })
            .setProxyProvider(new Function<OtaTask, EntityProxy<OtaTask>>() {
                // Gives requery the proxy already owned by the entity, so the framework and the
                // accessors share one proxy per instance.
                @Override
                public EntityProxy<OtaTask> apply(OtaTask entity) {
                    return entity.$proxy;
                }
            })
            .addAttribute(RECEIVED_BYTES)
            .addAttribute(NEXT_PROMPT_DATE)
            .addAttribute(UPDATE_DESC)
            .addAttribute(TOTAL_BYTES)
            .addAttribute(STATE)
            .addAttribute(DOWNLOAD_FAILED_COUNT)
            .addAttribute(CURRENT_VERSION)
            .addAttribute(URL)
            .addAttribute(UPDATE_METHOD)
            .addAttribute(LOCAL_FILE_PATH)
            .addAttribute(MESSAGE)
            .addAttribute(LAST_UPDATE)
            .addAttribute(UPDATE_TYPE)
            .addAttribute(UPDATE_ID)
            .addAttribute(INSTALL_FAILED_COUNT)
            .addAttribute(LATEST_VERSION)
            .addAttribute(MD5)
            .build();

    /**
     * One proxy per instance, built from $TYPE, which is already initialised before any instance
     * exists. Being transient, it is left out of Java serialisation.
     */
    private final transient EntityProxy<OtaTask> $proxy = new EntityProxy<OtaTask>(this, $TYPE);

    /**
     * Like the other accessors, this reads through the proxy and the attribute's property rather
     * than reading the field itself.
     */
    public EUpdateType getUpdateType() {
        return $proxy.get(UPDATE_TYPE);
    }

    public void setUpdateType(EUpdateType updateType) {
        $proxy.set(UPDATE_TYPE, updateType);
    }

    /**
     * The proxy returns a boxed Long, which is unboxed here. The null-ignoring setter keeps the
     * field set, so this never receives null from it.
     */
    public long getReceivedBytes() {
        return $proxy.get(RECEIVED_BYTES).longValue();
    }

    /**
     * The long is boxed and passed to the proxy, which ends up in the property's set method.
     */
    public void setReceivedBytes(long receivedBytes) {
        $proxy.set(RECEIVED_BYTES, receivedBytes);
    }

    /**
     * The boxed value from the proxy is unboxed to int.
     */
    public int getDownloadFailedCount() {
        return $proxy.get(DOWNLOAD_FAILED_COUNT).intValue();
    }

    /**
     * The argument is stored as the download failure count.
     */
    public void setDownloadFailedCount(int attemptCount) {
        $proxy.set(DOWNLOAD_FAILED_COUNT, attemptCount);
    }

    /**
     * Unboxes the install failure count returned by the proxy.
     */
    public int getInstallFailedCount() {
        return $proxy.get(INSTALL_FAILED_COUNT).intValue();
    }

    /**
     * The argument is stored as the install failure count.
     */
    public void setInstallFailedCount(int installAttemptCount) {
        $proxy.set(INSTALL_FAILED_COUNT, installAttemptCount);
    }

    public String getCurrentVersion() {
        return $proxy.get(CURRENT_VERSION);
    }

    public void setCurrentVersion(String currentVersion) {
        $proxy.set(CURRENT_VERSION, currentVersion);
    }

    public String getUpdateId() {
        return $proxy.get(UPDATE_ID);
    }

    public void setUpdateId(String updateId) {
        $proxy.set(UPDATE_ID, updateId);
    }

    public String getLatestVersion() {
        return $proxy.get(LATEST_VERSION);
    }

    public void setLatestVersion(String latestVersion) {
        $proxy.set(LATEST_VERSION, latestVersion);
    }

    public EUpdateMethod getUpdateMethod() {
        return $proxy.get(UPDATE_METHOD);
    }

    public void setUpdateMethod(EUpdateMethod updateMethod) {
        $proxy.set(UPDATE_METHOD, updateMethod);
    }

    public String getUrl() {
        return $proxy.get(URL);
    }

    public void setUrl(String url) {
        $proxy.set(URL, url);
    }

    public String getMd5() {
        return $proxy.get(MD5);
    }

    public void setMd5(String md5) {
        $proxy.set(MD5, md5);
    }

    public String getLocalFilePath() {
        return $proxy.get(LOCAL_FILE_PATH);
    }

    public void setLocalFilePath(String localFilePath) {
        $proxy.set(LOCAL_FILE_PATH, localFilePath);
    }

    /**
     * The boxed total from the proxy is unboxed.
     */
    public long getTotalBytes() {
        return $proxy.get(TOTAL_BYTES).longValue();
    }

    /**
     * A primitive argument means callers of this setter cannot pass null, even though the raw
     * property accepts a Long.
     */
    public void setTotalBytes(long totalBytes) {
        $proxy.set(TOTAL_BYTES, totalBytes);
    }

    public String getUpdateDesc() {
        return $proxy.get(UPDATE_DESC);
    }

    public void setUpdateDesc(String updateDesc) {
        $proxy.set(UPDATE_DESC, updateDesc);
    }

    /**
     * May return null, since the state attribute is nullable and has no default.
     */
    public EUpdateState getState() {
        return $proxy.get(STATE);
    }

    /**
     * Any state can be set here; no transition order is enforced by this method.
     */
    public void setState(EUpdateState state) {
        $proxy.set(STATE, state);
    }

    public Date getNextPromptDate() {
        return $proxy.get(NEXT_PROMPT_DATE);
    }

    /**
     * The Date reference is stored directly, so changing the caller's object later also changes
     * the entity's value.
     */
    public void setNextPromptDate(Date nextPromptDate) {
        $proxy.set(NEXT_PROMPT_DATE, nextPromptDate);
    }

    public String getMessage() {
        return $proxy.get(MESSAGE);
    }

    public void setMessage(String message) {
        $proxy.set(MESSAGE, message);
    }

    public Date getLastUpdate() {
        return $proxy.get(LAST_UPDATE);
    }

    public void setLastUpdate(Date lastUpdate) {
        $proxy.set(LAST_UPDATE, lastUpdate);
    }

    /**
     * Two tasks are equal only when both are OtaTask and their proxies compare equal, so the
     * comparison rule is entirely requery's.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof OtaTask &&
            ((OtaTask) other).$proxy.equals($proxy);
    }

    /**
     * Derived from the proxy, so it matches equals; the value can change whenever attribute values
     * change.
     */
    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    /**
     * Delegates to the proxy's string form instead of listing fields here.
     */
    @Override
    public String toString() {
        return $proxy.toString();
    }
}
