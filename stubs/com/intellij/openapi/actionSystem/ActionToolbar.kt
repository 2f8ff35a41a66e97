// Stand-in for the IDE host's action toolbar (com.intellij.openapi.actionSystem).
package com.intellij.openapi.actionSystem

interface ActionToolbar
