// Stand-in for Remote Config's ConfigContainer, a fetched set of config values.
package com.google.firebase.remoteconfig.internal

class ConfigContainer
