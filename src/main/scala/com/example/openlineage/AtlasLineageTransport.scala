/*
 * Sends each OpenLineage run event to an Apache Atlas REST endpoint as two authenticated JSON
 * POSTs over one shared HTTP client. The first POST registers a Process entity for the job, and
 * the GUID is read from the reply. The second POST carries the job's inputs and outputs under that
 * GUID. Job and dataset events are only logged. A companion factory builds the transport from a
 * plain Java map, using defaults for missing keys.
 */
package com.example.openlineage

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import io.openlineage.client.OpenLineage
import io.openlineage.client.transports._
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.slf4j.{Logger, LoggerFactory}
import java.util.Base64
import scala.collection.JavaConverters._

/**
 * Custom OpenLineage transport to emit lineage events to Apache Atlas.
 */
class AtlasLineageTransport(config: AtlasTransportConfig) extends Transport {
  private val logger: Logger = LoggerFactory.getLogger(classOf[AtlasLineageTransport])
  /**
   * The one client is reused by both POSTs of every emit and is released only by close(), so calls
   * to emit after close will fail.
   */
  private val httpClient = HttpClients.createDefault()
  private val atlasBaseUrl = config.atlasUrl
  /**
   * Kept as a pair so that basicAuthHeader can rebuild the credential string on each request.
   */
  private val auth = (config.username, config.password)
  private val objectMapper = new ObjectMapper()

  logger.info(s"Initializing AtlasLineageTransport with URL: $atlasBaseUrl, username: ${auth._1}")

  /**
   * Steps run in strict order: the lineage POST needs the GUID returned by the entity POST. A
   * failure in any step is logged and rethrown, so the caller sees it and nothing further is sent
   * for that event.
   */
  override def emit(event: OpenLineage.RunEvent): Unit = {
    logger.debug(s"Emitting RunEvent: ${event.getRun.getRunId}")
    try {
      val processGuid = createOrGetProcessEntity(event)
      val lineagePayload = translateToAtlasLineage(event, processGuid)
      sendLineageToAtlas(processGuid, lineagePayload)
    } catch {
      case e: Exception =>
        logger.error(s"Failed to send lineage to Atlas: ${e.getMessage}", e)
        throw e
    }
  }

  override def emit(jobEvent: OpenLineage.JobEvent): Unit = {
    logger.warn("JobEvent emission not supported for AtlasLineageTransport")
  }

  override def emit(datasetEvent: OpenLineage.DatasetEvent): Unit = {
    logger.warn("DatasetEvent emission not supported for AtlasLineageTransport")
  }

  /**
   * The job name sets both name and qualifiedName, so the same job always maps to the same key.
   * For example, job "etl" becomes qualifiedName "etl@cluster".
   */
  private def createOrGetProcessEntity(event: OpenLineage.RunEvent): String = {
    val processName = event.getJob.getName
    val qualifiedName = s"$processName@cluster"
    val entityPayload = s"""
      {
        "entity": {
          "typeName": "Process",
          "attributes": {
            "name": ${jsonString(processName)},
            "qualifiedName": ${jsonString(qualifiedName)},
            "description": ${jsonString(s"Spark job for ${event.getJob.getName}")}
          }
        }
      }
    """
    val entityUrl = s"$atlasBaseUrl/entity"
    logger.debug(s"Creating process entity at $entityUrl with payload: $entityPayload")
    val httpPost = new HttpPost(entityUrl)
    httpPost.setHeader("Content-Type", "application/json")
    httpPost.setHeader("Authorization", basicAuthHeader)
    httpPost.setEntity(new StringEntity(entityPayload, "UTF-8"))
    val response = httpClient.execute(httpPost)
    try {
      val statusCode = response.getStatusLine.getStatusCode
      val responseBody = EntityUtils.toString(response.getEntity)
      logger.debug(s"Create entity response: status=$statusCode, body=$responseBody")
      // Only status 200 counts as success. Any other code, including other 2xx codes, throws with
      // the response body attached.
      if (statusCode != 200) {
        throw new RuntimeException(s"Failed to create process entity: status=$statusCode, body=$responseBody")
      }
      // Parse GUID from the first guidAssignment
      val guid = parseGuidFromResponse(responseBody)
      logger.info(s"Created/retrieved process entity with GUID: $guid")
      guid
    } finally {
      // Closing the response in finally returns the connection to the shared client, even when the
      // status check or GUID parsing throws.
      response.close()
    }
  }

  /**
   * Each dataset becomes an hdfs_path reference keyed only by its name, and its namespace is
   * ignored. An empty input or output list becomes "[]". Two inputs "a" and "b" give
   * [{…"a"…},{…"b"…}].
   */
  private def translateToAtlasLineage(event: OpenLineage.RunEvent, processGuid: String): String = {
    val inputs = event.getInputs().asScala.map(input =>
      s"""{"typeName": "hdfs_path", "uniqueAttributes": {"qualifiedName": ${jsonString(input.getName)}}}"""
    ).mkString("[", ",", "]")
    val outputs = event.getOutputs().asScala.map(output =>
      s"""{"typeName": "hdfs_path", "uniqueAttributes": {"qualifiedName": ${jsonString(output.getName)}}}"""
    ).mkString("[", ",", "]")
    val jobName = event.getJob.getName
    val qualifiedName = s"$jobName@cluster"
    // Repeats the name and qualifiedName from createOrGetProcessEntity and adds the GUID, so the
    // body refers to the same Process.
    val payload = s"""
      {
        "entity": {
          "typeName": "Process",
          "guid": ${jsonString(processGuid)},
          "attributes": {
            "name": ${jsonString(jobName)},
            "qualifiedName": ${jsonString(qualifiedName)},
            "inputs": ${inputs},
            "outputs": ${outputs}
          }
        }
      }
    """
    logger.debug(s"Translated lineage payload: $payload")
    payload
  }

  private def sendLineageToAtlas(processGuid: String, payload: String): Unit = {
    // The GUID is placed in the path as it is, with no URL encoding.
    val lineageUrl = s"$atlasBaseUrl/lineage/$processGuid"
    logger.debug(s"Sending lineage to $lineageUrl with payload: $payload")
    val httpPost = new HttpPost(lineageUrl)
    httpPost.setHeader("Content-Type", "application/json")
    httpPost.setHeader("Authorization", basicAuthHeader)
    httpPost.setEntity(new StringEntity(payload, "UTF-8"))
    val response = httpClient.execute(httpPost)
    try {
      val statusCode = response.getStatusLine.getStatusCode
      val responseBody = EntityUtils.toString(response.getEntity)
      logger.debug(s"Send lineage response: status=$statusCode, body=$responseBody")
      if (statusCode != 200) {
        throw new RuntimeException(s"Failed to send lineage to Atlas: status=$statusCode, body=$responseBody")
      }
      logger.info(s"Successfully sent lineage for GUID: $processGuid")
    } finally {
      response.close()
    }
  }

  private def jsonString(value: String): String = objectMapper.writeValueAsString(value)

  /**
   * Recomputed for every request. For example, username "a" and password "b" give "a:b", which
   * encodes to "Basic YTpi".
   */
  private def basicAuthHeader: String = {
    val authString = s"${auth._1}:${auth._2}"
    val encodedAuth = Base64.getEncoder.encodeToString(authString.getBytes("UTF-8"))
    s"Basic $encodedAuth"
  }

  private def parseGuidFromResponse(responseBody: String): String = {
    logger.debug(s"Parsing GUID from response: $responseBody")
    try {
      val jsonNode: JsonNode = objectMapper.readTree(responseBody)
      val guidAssignments: JsonNode = jsonNode.get("guidAssignments")
      if (guidAssignments == null || !guidAssignments.isObject) {
        throw new RuntimeException("guidAssignments not found in response")
      }
      // Jackson keeps object fields in document order, so the first entry in guidAssignments is
      // the one used and any others are ignored.
      val fields = guidAssignments.fields()
      if (!fields.hasNext) {
        throw new RuntimeException("No GUID found in response")
      }
      val guid = fields.next().getValue.asText()
      logger.debug(s"Parsed GUID: $guid")
      guid
    } catch {
      // Every failure is wrapped in a RuntimeException, including the two checks above, so their
      // messages appear nested after "Failed to parse GUID".
      case e: Exception =>
        throw new RuntimeException(s"Failed to parse GUID from response: ${e.getMessage}", e)
    }
  }

  override def close(): Unit = {
    logger.info("Closing AtlasLineageTransport")
    httpClient.close()
  }
}

/**
 * Configuration class for Atlas transport
 */
case class AtlasTransportConfig(
                                 atlasUrl: String,
                                 username: String,
                                 password: String
                               )

/**
 * Factory for creating AtlasLineageTransport instances.
 */
object AtlasLineageTransport {
  private val logger: Logger = LoggerFactory.getLogger(classOf[AtlasLineageTransport])

  def apply(config: java.util.Map[String, AnyRef]): Transport = {
    logger.info(s"Creating AtlasLineageTransport with config keys: ${config.keySet}")
    // Each key falls back to its default only when it is absent. A present value that is not a
    // String throws ClassCastException here.
    val atlasUrl = config.getOrDefault("url", "http://host.docker.internal:21000/api/atlas/v2").asInstanceOf[String]
    val username = config.getOrDefault("username", "admin").asInstanceOf[String]
    val password = config.getOrDefault("password", "CHANGE_ME").asInstanceOf[String]
    new AtlasLineageTransport(AtlasTransportConfig(atlasUrl, username, password))
  }
}
