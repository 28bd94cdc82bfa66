/*
 * Keeps one database table's rows in memory as DbModel objects and sends every write through to an
 * IDatabase. getAll fills the cache on first use by selecting the table and turning each record
 * into a model class chosen by the table name. insert, update and delete then call the database
 * and change the cache to match. An empty cache is read as not loaded, so insert forces a load
 * before adding, and a table whose cached rows have all been removed is selected again on the next
 * read.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger

import ge.ABTestExperiment
import ge.ABTestProject
import ge.EventExperiment
import ge.EventExperimentGroup

import ke.CurrencyAccrualResource
import ke.LevelResource
import ke.LevelType

import le.RemoverPattern
import le.SelectParameter
import le.SqlValue

import mf.PeopleCard
import mf.PeopleCardParser

import pf.PackageInfo
import pf.ReportModel

import cg.TutorialMarkEntry
import ie.PaymentMark
import ie.Subscription

import ce.ParametersParser

import yd.Country

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Open so it can be subclassed; tableName is both the table passed to every IDatabase call and the
 * key that picks the model mapping in getAll.
 */
internal open class Repository(private val tableName: String, private val dataBase: IDatabase) : IRepository {

    /**
     * Holds the table's rows in load order and is returned as is by getAll, so callers see later
     * inserts and removals in the same list; a size of zero means not loaded.
     */
    internal var cache: ArrayList<DbModel> = arrayListOf()

    /**
     * The cache is changed from dbModels by idKey while the database deletes by whereValues, so
     * the two inputs must describe the same rows for cache and table to agree; the database's
     * count is returned.
     */
    override fun delete(dbModels: List<DbModel>, whereValues: List<EventParam>, removerPattern: RemoverPattern): Int {
        if (removerPattern == RemoverPattern.EXCEPT_ONE) {
            // Only the cached entries sharing the model's key are kept
            for (model in dbModels) {
                // kept is built before clear because clearing first would leave nothing to filter.
                val kept = cache.filter { it.idKey == model.idKey }
                cache.clear()
                cache.addAll(kept)
            }
        } else {
            for (model in dbModels) {
                // Removes only the first cached entry with that key; when none matches, remove is
                // given null and the cache is left unchanged.
                cache.remove(cache.firstOrNull { it.idKey == model.idKey })
            }
        }
        return dataBase.delete(tableName, whereValues, removerPattern)
    }

    override fun deleteAll() {
        // Clearing first means the next getAll selects the table again.
        cache.clear()
        // An empty where list is passed with RemoverPattern.JEST_ONE, and the returned count is
        // discarded.
        dataBase.delete(tableName, emptyList(), RemoverPattern.JEST_ONE)
    }

    /**
     * selectParameter is used only on the load that fills an empty cache; once the cache holds
     * rows, later calls return it whatever parameters they pass.
     */
    override fun getAll(selectParameter: List<SelectParameter>): List<DbModel> {
        if (cache.size == 0) {
            // No where values are given, so the selection is limited only by selectParameter.
            val records = dataBase.select(tableName, selectParameter, emptyList())
            // Cached only once every record is read, so a record that fails leaves the cache empty
            // and the next call selects the table again.
            val loaded = arrayListOf<DbModel>()
            // Each record maps column names to SqlValue wrappers, and each branch casts them to
            // the subtype it expects; a failed cast throws out of getAll. Each test asks whether
            // the literal contains tableName, so an exact name reaches its own branch and the
            // first literal containing the name wins.
            records.forEach {
                // The table name decides which model a record is read into
                val dbModel: DbModel = when {
                    "projects".contains(tableName) -> Project.init(it)
                    "users".contains(tableName) -> User.init(it)
                    "deviceIdentifiers".contains(tableName) -> DeviceIdentifiers.init(it)
                    "events".contains(tableName) -> EventObject.init(it)
                    "reports".contains(tableName) -> {
                        val packages = arrayListOf<PackageInfo>()
                        // A null packagesJson leaves packages empty and is passed to ReportModel
                        // as null as well.
                        val packagesJsonString: String? = (it["packagesJson"] as SqlValue.StringOrNull).value
                        packagesJsonString?.let { json ->
                            val jsonArray = JSONObject(json).getJSONArray("packages")
                            // Only the per-field reads below are guarded, so a malformed string or
                            // a missing packages key throws JSONException out of getAll.
                            val length = jsonArray.length()

                            for (i in 0 until length) {
                                val jsonPackage = jsonArray.get(i) as JSONObject

                                // Each field is read in its own try, so one bad field logs and
                                // falls back to an empty string, null or 0 without dropping the
                                // package. get throws when a key is missing, so absent optional
                                // keys such as appVersion are logged too.
                                val language = try { jsonPackage.get("language") as String } catch (e: Exception) { Logger.error("", e);"" }
                                val appVersion = try { jsonPackage.get("appVersion") as String? } catch (e: Exception) { Logger.error("", e);null }
                                val appBuildVersion = try { jsonPackage.get("appBuildVersion") as String? } catch (e: Exception) { Logger.error("", e);null }
                                val sdkVersion = try { jsonPackage.get("sdkVersion") as String } catch (e: Exception) { Logger.error("", e);"" }
                                val sdkCodeVersion = try { jsonPackage.getLong("sdkCodeVersion") } catch (e: Exception) { Logger.error("", e);0L }
                                val engine = try { jsonPackage.get("engine") as String } catch (e: Exception) { Logger.error("", e);"" }
                                // isNull is true for both a missing key and a JSON null, so either
                                // gives an empty string without logging.
                                val installationSource =
                                    try { if (!jsonPackage.isNull("installationSource")) jsonPackage.get("installationSource") as String else "" }
                                    catch (e: Exception) { Logger.error("", e);"" }
                                val bundle = try { jsonPackage.get("bundle") as String? } catch (e: Exception) { Logger.error("", e);null }

                                // Read from the events array with toString on each item; a missing
                                // array gives null rather than an empty list.
                                val bundles = try {
                                    val bundlesJson = jsonPackage.getJSONArray("events")
                                    ArrayList<String>().apply {
                                        for (j in 0 until bundlesJson.length()) {
                                            this.add(bundlesJson.get(j).toString())
                                        }
                                    }
                                } catch (e: Exception) { Logger.error("", e);null }

                                packages.add(PackageInfo(language, appVersion, appBuildVersion, sdkVersion, sdkCodeVersion, bundle, engine, installationSource, bundles))
                            }
                        }
                        // The key columns are read without a guard, after the packages.
                        val id = (it["_id"] as SqlValue.Long).value
                        val userId = (it["userId"] as SqlValue.Long).value
                        val uuid = (it["uuid"] as SqlValue.String).value

                        ReportModel(id, userId, packagesJsonString, packages, uuid)
                    }
                    "currencyAccrualResources".contains(tableName) -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val userId = (it["userId"] as SqlValue.Long).value
                        // The type column is stored as a Long and turned into the model's type by
                        // getAccrualType.
                        val type = getAccrualType((it["type"] as SqlValue.Long).value)
                        val name = (it["name"] as SqlValue.String).value
                        val amount = (it["amount"] as SqlValue.Long).value
                        val source = (it["source"] as SqlValue.String).value
                        // The model's sessionOrder is filled from the timestamp column.
                        val sessionOrder = (it["timestamp"] as SqlValue.Long).value
                        CurrencyAccrualResource(id, userId, type, name, amount, source, sessionOrder)
                    }
                    "levelResource".contains(tableName) -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val userId = (it["userId"] as SqlValue.Long).value
                        val type = (it["type"] as SqlValue.Long).value
                        // first throws NoSuchElementException when no LevelType has this code, and
                        // that aborts the whole load.
                        val typeLevel = LevelType.values().first { levelType -> levelType.code == type }
                        val name = (it["name"] as SqlValue.String).value
                        val amount = (it["amount"] as SqlValue.Long).value
                        LevelResource(id, userId, typeLevel, name, amount)
                    }
                    "paymentMarks".contains(tableName) -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val projectId = (it["projectId"] as SqlValue.Long).value
                        val orderId = (it["orderId"] as SqlValue.String).value
                        PaymentMark(id, projectId, orderId)
                    }
                    "tutorialMarkEntry".contains(tableName) -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val userId = (it["userId"] as SqlValue.Long).value
                        // step is read as SqlValue.Int, unlike the Long id columns.
                        val step = (it["step"] as SqlValue.Int).value
                        TutorialMarkEntry(id, userId, step)
                    }
                    "peopleCards".contains(tableName) -> {
                        val json = (it["json"] as SqlValue.String).value
                        val changedKeys = (it["changedKeys"] as SqlValue.String).value
                        PeopleCard(id = (it["_id"] as SqlValue.Long).value,
                            userId = (it["userId"] as SqlValue.Long).value,
                            originalJson = json,
                            values = PeopleCardParser.parse(json),
                            arrChangedKeys = with(arrayListOf<String>()) {
                                // An empty changedKeys column yields an empty list without
                                // parsing; otherwise it must be a JSON array of strings, e.g.
                                // ["a","b"] gives the keys a and b.
                                if (changedKeys != "") {
                                    val array = JSONArray(changedKeys)
                                    for (i in 0 until array.length()) {
                                        add(array[i] as String)
                                    }
                                }
                                // with returns its last expression, so this hands the filled list
                                // to arrChangedKeys.
                                this
                            },
                            updated = (it["updated"] as SqlValue.Boolean).value,
                            cleared = (it["cleared"] as SqlValue.Boolean).value
                        )
                    }
                    "sdkTools".contains(tableName) -> SdkTools.init(it)
                    "elteNixUuid".contains(tableName) -> ElteNixUuid.init(it)
                    "subscriptions".contains(tableName) -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val projectId = (it["projectId"] as SqlValue.Long).value
                        // The column is alreadySendRestoreEvent, while the local name is shorter.
                        val alreadySendEvent = (it["alreadySendRestoreEvent"] as SqlValue.Boolean).value
                        Subscription(id, projectId, alreadySendEvent)
                    }
                    "abTestProject".contains(tableName) -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val projectId = (it["projectId"] as SqlValue.Long).value
                        val version = (it["version"] as SqlValue.Long).value
                        val userPropertiesJson: String? = (it["userProperties"] as SqlValue.StringOrNull).value

                        // A null column gives null userProperties; only JSONException is caught,
                        // so bad JSON or a missing country key logs and yields null.
                        val userProperties = userPropertiesJson?.let { json ->
                            try {
                                Country(JSONObject(json).getString("country"))
                            } catch (e: JSONException) {
                                Logger.error("When trying to get json string from \n\t[$json] object\nan Error has occurred:", e)
                                null
                            }
                        }

                        ABTestProject(id, projectId, version, userProperties)
                    }
                    "abTestExperiments".contains(tableName) -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val projectId = (it["projectId"] as SqlValue.Long).value
                        val experimentId = (it["experimentId"] as SqlValue.Long).value
                        val creationDate = (it["creationDate"] as SqlValue.Long).value
                        val updateDate = (it["updateDate"] as SqlValue.Long).value
                        val completionDate = (it["completionDate"] as SqlValue.Long).value
                        val isTesting = (it["isTesting"] as SqlValue.Boolean).value
                        val parametersJson = (it["parameters"] as SqlValue.String).value
                        // The parameters column must hold a JSON array; the JSONArray constructor
                        // throws otherwise, and nothing here catches it.
                        val parameters = ParametersParser().parse(JSONArray(parametersJson))
                        val conditions = ABTestExperiment.parseConditions((it["conditions"] as SqlValue.String).value)

                        ABTestExperiment(id, projectId, experimentId, creationDate, updateDate, completionDate, isTesting, parameters, conditions)
                    }
                    "abTestExperimentsState".contains(tableName) -> {
                        val id = (it["_id"] as SqlValue.Long).value
                        val userId = (it["userId"] as SqlValue.Long).value
                        val experimentId = (it["experimentId"] as SqlValue.Long).value
                        val runAbility = (it["runAbility"] as SqlValue.Boolean).value
                        val jsonString: String? = (it["involvement"] as SqlValue.StringOrNull).value

                        // A var because it is set inside apply; it stays null when the column is
                        // null or the JSON lacks id or group.
                        var involvement: EventExperimentGroup? = null
                        jsonString?.let { json ->
                            try {
                                JSONObject(json).apply {
                                    involvement = EventExperimentGroup(getLong("id"), getString("group"))
                                }
                            } catch (e: JSONException) {
                                Logger.error("EventExperiment", e)
                            }
                        }

                        EventExperiment(id, userId, experimentId, runAbility, involvement)
                    }
                    else -> {
                        // Reached only when there is at least one record, so an unknown table that
                        // is empty returns an empty list instead of throwing.
                        throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
                    }
                }
                loaded.add(dbModel)
            }
            cache.addAll(loaded)
        }
        // The cache itself is returned, not a copy.
        return cache
    }

    /**
     * Loading first matters: if only the new model were added to an empty cache, the size check in
     * getAll would never load the older rows. The model's modelColumnsTypes serve as the select
     * parameters.
     */
    override fun insert(dbModel: DbModel) {
        if (cache.size == 0) {
            getAll(dbModel.modelColumnsTypes)
        }

        // The database returns the new row's key, which is written into the model before caching
        // so that later deletes by idKey can find it.
        val idKey = dataBase.insert(tableName, dbModel.toList())
        dbModel.updateKey(idKey)

        cache.add(dbModel)
    }

    /**
     * The table is updated before the cache lookup, so a model missing from the cache still
     * changes the table, yet the method returns -1 instead of the database's count.
     */
    override fun update(whereValues: List<EventParam>, db: DbModel): Int {
        val update = dataBase.update(tableName, whereValues, db.toList())

        // indexOf finds the cached entry through equals.
        val index = cache.indexOf(db)
        if (index == -1) return -1

        // The model is given its own column list and then stored in the found slot, replacing the
        // equal entry.
        db.updateData(db.toList())
        cache[index] = db

        return update
    }
}
