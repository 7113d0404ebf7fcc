package example

import io.openlineage.client.{Clients, OpenLineage}
import java.net.URI
import java.time.ZonedDateTime
import java.util.UUID
import scala.collection.JavaConverters._

/**
 * Does what an OpenLineage integration does for a job: builds the client from ./openlineage.yml,
 * emits one COMPLETE run event and closes the client. Arguments: job name, comma-separated input
 * dataset names, comma-separated output dataset names.
 */
object AtlasExample {
  def main(args: Array[String]): Unit = {
    val Array(job, inputs, outputs) = args
    val ol = new OpenLineage(URI.create("https://example.com/atlas-example"))
    def names(list: String) = list.split(",").filter(_.nonEmpty).toList
    val event = ol.newRunEventBuilder()
      .eventType(OpenLineage.RunEvent.EventType.COMPLETE)
      .eventTime(ZonedDateTime.now())
      .run(ol.newRunBuilder().runId(UUID.randomUUID()).build())
      .job(ol.newJobBuilder().namespace("example").name(job).build())
      .inputs(names(inputs).map(n => ol.newInputDatasetBuilder().namespace("hdfs").name(n).build()).asJava)
      .outputs(names(outputs).map(n => ol.newOutputDatasetBuilder().namespace("hdfs").name(n).build()).asJava)
      .build()
    val client = Clients.newClient()
    try client.emit(event)
    finally client.close()
  }
}
