// Asks the UMA agent for the upgrade the request names ({"owner", "ownerName", "namespace", "podName", "imageName"})
// and answers the agent's answer.
import com.ca.apm.acc.controller.plugin.api.uma.UmaService
def mapper = new com.fasterxml.jackson.databind.ObjectMapper()
def r = mapper.readValue(request, Map)
def answer = accPluginApi.umaService.sendUmaApplicationUpgradeRequest(UmaService.WorkloadType.valueOf(r.owner),
        r.ownerName, r.namespace, r.podName, r.imageName).get(30, java.util.concurrent.TimeUnit.SECONDS)
response = mapper.writeValueAsString([status: answer.status.name(), exception: answer.exception.name(), message: answer.message])
