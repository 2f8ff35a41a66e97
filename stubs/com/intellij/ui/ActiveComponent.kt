// Stand-in for the IDE host's ActiveComponent (com.intellij.ui): a component that can be (in)active.
package com.intellij.ui

interface ActiveComponent
