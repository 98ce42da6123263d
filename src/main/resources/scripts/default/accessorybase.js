// Default "script-acc-period" phase of an accessory: leaves the recording period, in seconds,
// in "result". Bindings such as theAccessory and theExperiment may be used to compute it.
result = 60;
