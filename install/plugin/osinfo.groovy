// Run by the controller at start: answers the OS of this host, which overrides the OS that
// registering agents report. On Linux the distribution from /etc/os-release, else what Java sees.
import com.ca.apm.acc.messaging.plugins.KeyValuePairs
import com.google.gson.Gson

def release = new Properties()
def releaseFile = new File('/etc/os-release')
if (releaseFile.canRead()) {
    releaseFile.withReader { release.load(it) }
}
def value = { String key, String fallback -> (release.getProperty(key) ?: fallback).replaceAll('^"|"$', '') }

def answer = new KeyValuePairs()
answer.getProperties().put('acc.agent.override.osName', value('NAME', System.getProperty('os.name')))
answer.getProperties().put('acc.agent.override.osVersion', value('VERSION_ID', System.getProperty('os.version')))
answer.getProperties().put('acc.agent.override.osArch', System.getProperty('os.arch'))
response = new Gson().toJson(answer)
